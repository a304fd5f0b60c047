/*
 * Each test starts signing on the test card through the shared helpers and plays one path through
 * the dialog. The paths are a token choice, non-ASCII data under a shifted time zone, a signing
 * failure, cancel, a wrong then right PIN, a driver that fails to load, a driver installed from
 * the code base, and authentication mode. Tests that change system properties or the default time
 * zone restore them in finally blocks. ConfigManager prefers system properties over its file, so a
 * setting left behind would carry into later tests.
 */
package ee.fennero.signapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The signing dialog's paths, each from SignApplet.signData on the test card.
 */
public class SignAppletTest extends CardTestBase
{

	@Test
	public void signsWithTheChosenToken() throws Exception
	{
		startSigning(m_tmp.getRoot());
		JComboBox tokens = waitFor(JComboBox.class, c -> true);
		// The card offers two tokens, and the dialog preselects the second.
		assertEquals(2, tokens.getItemCount());
		assertEquals(1, tokens.getSelectedIndex());
		enterPin(PIN);
		X509Certificate cert = assertSigned(nextScript());
		// The certificate's subject CN must equal the chosen token's name with its padding
		// trimmed.
		assertEquals("O=Fennero,CN=" + tokens.getSelectedItem().toString().trim(), cert.getSubjectX500Principal().getName());
	}


	/** The document is hashed as the UTF-8 it declares whatever the platform's charset, and timed in UTC. */
	@Test
	public void signsNonAsciiDataWithUtcSigningTime() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// In a zone five hours from UTC, a SigningTime written in local time would fall far
		// outside the two-minute window checked below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try
		{
			startSigning(m_tmp.getRoot(), "Tere, \u00f5un", "UTF-8");
			enterPin(PIN);
			String script = nextScript();
			assertSigned(script);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String time = script.substring(script.indexOf("<SigningTime>") + "<SigningTime>".length(), script.indexOf("</SigningTime>"));
			// 120000 ms lets the parsed UTC time differ from the current clock by up to two
			// minutes.
			assertTrue(time, Math.abs(utc.parse(time).getTime() - System.currentTimeMillis()) < 120000);
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}


	@Test
	public void signingErrorIsShownAndNothingIsHandedOnAsSigned() throws Exception
	{
		// With an unknown charset the signing fails after the PIN is entered. The dialog stays
		// open, so the only call the page gets is the cancel.
		startSigning(m_tmp.getRoot(), "Hello", "no-such-charset");
		enterPin(PIN);
		dismissError("ERR_104");
		click("STANDARD_BTN_CANCEL");
		assertEquals("signCancelled()", nextScript());
	}


	@Test
	public void cancelCallsTheCancelFunction() throws Exception
	{
		startSigning(m_tmp.getRoot());
		waitFor(JPasswordField.class, f -> true);
		click("STANDARD_BTN_CANCEL");
		assertEquals("signCancelled()", nextScript());
	}


	@Test
	public void wrongPinShowsErrorAndLetsTheUserRetry() throws Exception
	{
		startSigning(m_tmp.getRoot());
		enterPin("9999");
		// After ERR_120 is closed, the PIN field takes input again and the right PIN signs.
		dismissError("ERR_120");
		enterPin(PIN);
		assertSigned(nextScript());
	}


	@Test
	public void driverThatDoesNotLoadShowsMessage() throws Exception
	{
		String driver = System.getProperty("SIGN_PKCS11_DRIVER");
		// Set as a system property, which ConfigManager reads in preference to its file.
		System.setProperty("SIGN_PKCS11_DRIVER", "nosuchdriver");
		try
		{
			startSigning(m_tmp.getRoot());
			waitForMessage("ERR_LOAD_DRIVERS");
			click("STANDARD_BTN_CANCEL");
			assertEquals("signCancelled()", nextScript());
		}
		finally
		{
			System.setProperty("SIGN_PKCS11_DRIVER", driver);
		}
	}


	/**
	 * On Windows a driver missing from the system folder is downloaded from the code base, then
	 * the card is read with it; a failed download is shown as an error. The working directory
	 * holds a link to where it is installed.
	 */
	@Test
	public void installsMissingDriverFromTheCodeBase() throws Exception
	{
		Path system32 = m_tmp.newFolder("SYSTEM32").toPath();
		Path codeBase = m_tmp.newFolder("codebase").toPath();
		// A link in the working directory to where the driver gets installed. It points at nothing
		// until the install writes the file.
		Path link = Paths.get("libsofthsm2inst.so");
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, system32.resolve("libsofthsm2inst.so"));
		String driver = System.getProperty("SIGN_PKCS11_DRIVER");
		String osName = System.getProperty("os.name");
		String libPath = System.getProperty("java.library.path");
		// Brings Swing up while os.name still holds the real platform name.
		SwingUtilities.invokeAndWait(() -> new JButton("Swing is up").getPreferredSize());
		System.setProperty("SIGN_PKCS11_DRIVER", "softhsm2inst");
		System.setProperty("java.library.path", system32.toString());
		// The Windows name makes the dialog offer to install the missing driver.
		System.setProperty("os.name", "Windows 10");
		try
		{
			startSigning(codeBase.toFile());
			click("STANDARD_BTN_INSTALL");
			// The code base holds no driver yet, so the first install fails with ERR_123.
			dismissError("ERR_123");
			// With the real library copied into the code base, the second install succeeds and
			// reaches the PIN field.
			Files.copy(Paths.get("libsofthsm2.so").toRealPath(), codeBase.resolve("libsofthsm2inst.so"));
			click("STANDARD_BTN_INSTALL");
			waitFor(JPasswordField.class, f -> true);
			// A size above 1000 bytes shows that the library, not an empty file, was written to
			// the system folder.
			assertTrue(Files.size(system32.resolve("libsofthsm2inst.so")) > 1000);
			click("STANDARD_BTN_CANCEL");
			assertEquals("signCancelled()", nextScript());
		}
		finally
		{
			System.setProperty("os.name", osName);
			System.setProperty("java.library.path", libPath);
			System.setProperty("SIGN_PKCS11_DRIVER", driver);
			Files.delete(link);
		}
	}


	@Test
	public void authenticationModeSignsWithTheAuthenticationToken() throws Exception
	{
		System.setProperty("OPERATION_MODE", "1");
		try
		{
			// Drops the cached backend so that the next getSignImpl reads OPERATION_MODE 1.
			ConfigManager.instance().resetSignImpl();
			startSigning(m_tmp.getRoot());
			waitFor(JLabel.class, l -> l.getText().trim().equals("Authentication"));
			enterPin(PIN);
			assertEquals("O=Fennero,CN=Authentication", assertSigned(nextScript()).getSubjectX500Principal().getName());

			// A separate backend checks authentication mode directly: it must offer exactly one
			// token, with the subject name Authentication.
			PKCS11Sign sign = new PKCS11Sign(false, 1);
			sign.init(1, SignImpl.OPERATION_MODE_AUTHENTICATE);
			assertEquals(1, sign.getAvailableTokenNames().length);
			assertArrayEquals(new String[] { "Authentication" }, sign.getSubjectNames());
			sign.reset();
		}
		finally
		{
			System.clearProperty("OPERATION_MODE");
			// Reset again so that later tests build their backend in the default mode.
			ConfigManager.instance().resetSignImpl();
		}
	}

}
