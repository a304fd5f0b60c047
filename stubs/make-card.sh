#!/usr/bin/env bash
# Stand-in for the smart card: a SoftHSM2 token store, each token with an RSA key and a self-signed
# certificate, user PIN 1234. Usage: bash stubs/make-card.sh DIR
# DIR/softhsm2.conf: tokens "Signing 1" and "Signing 2" (non-repudiation) and "Authentication";
# DIR/sign-only.conf: "Signing 1" alone; DIR/libsofthsm2.so: the driver.
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd)
rm -rf "$dir/tokens" "$dir/sign-only"
mkdir "$dir/tokens" "$dir/sign-only"
ln -sf /usr/lib/softhsm/libsofthsm2.so "$dir/libsofthsm2.so"
for store in tokens sign-only; do
	echo "directories.tokendir = $dir/$store" > "$dir/${store/tokens/softhsm2}.conf"
done
export SOFTHSM2_CONF=$dir/softhsm2.conf

token() { # label, key usage
	softhsm2-util --init-token --free --label "$1" --so-pin 5678 --pin 1234 >/dev/null
	openssl req -x509 -newkey rsa:2048 -noenc -keyout "$dir/key.pem" -outform DER -out "$dir/cert.der" \
		-days 3650 -subj "/CN=$1/O=Fennero" -addext "keyUsage=critical,$2" 2>/dev/null
	softhsm2-util --import "$dir/key.pem" --token "$1" --label "$1" --id 01 --pin 1234 >/dev/null
	pkcs11-tool --module "$dir/libsofthsm2.so" --token-label "$1" --login --pin 1234 \
		--write-object "$dir/cert.der" --type cert --id 01 --label "$1" >/dev/null
	rm "$dir/key.pem" "$dir/cert.der"
}
token "Signing 1" nonRepudiation
cp -r "$dir"/tokens/. "$dir/sign-only/"
token "Signing 2" nonRepudiation
token "Authentication" digitalSignature
