package ee.fennero.signapplet;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * The applet the web page embeds; the page's JavaScript calls signData with its own window.
 */
public class SignApplet extends JApplet
{

	/**
	 * Opens the PIN dialog, which signs the data and calls jsFinishFunction with the signed document,
	 * or jsCancelFunction on cancel.
	 */
	public void signData(String data, String charset, String contentType, String jsFinishFunction, String jsCancelFunction, JSObject window)
		throws SignException
	{
		// The dialog is not kept here; its result reaches the page only through the named
		// JavaScript functions.
		new PKCS11PasswdDlg(ConfigManager.instance().getSignImpl(), getCodeBase().toString(), data, charset, contentType, jsFinishFunction, jsCancelFunction, window);
	}

}
