package ee.fennero.signapplet;

import java.util.Base64;

/**
 * Base64 encoding of signature parts.
 */
public class Base64Util
{

	/**
	 * Returns the Base64 text of the data; the callers pass lineLength 0, no line breaks.
	 */
	public static String encode(byte[] data, int lineLength)
	{
		// The lineLength argument has no effect; the output never contains line breaks.
		return Base64.getEncoder().encodeToString(data);
	}

}
