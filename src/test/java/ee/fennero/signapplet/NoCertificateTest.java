package ee.fennero.signapplet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Runs on the card that holds signing tokens only (sign-only.conf, its own Surefire execution).
 */
public class NoCertificateTest extends CardTestBase
{

	@Test
	public void noTokenForTheModeShowsMessage() throws Exception
	{
		// Mode 1 asks for authentication tokens, which this card lacks, so ERR_CERTS_PKCS11
		// follows.
		System.setProperty("OPERATION_MODE", "1");
		startSigning(m_tmp.getRoot());
		waitForMessage("ERR_CERTS_PKCS11");
		click("STANDARD_BTN_CANCEL");
		assertEquals("signCancelled()", nextScript());
	}

}
