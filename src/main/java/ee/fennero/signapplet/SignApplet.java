package ee.fennero.signapplet;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * The applet the web page embeds; the page's JavaScript calls signData with its own window.
 */
public class SignApplet extends JApplet
{

	/**
	 * Opens the PIN dialog, which signs the data and calls jsFunction1 with the signed document,
	 * or jsFunction2 on cancel.
	 */
	public void signData(String data, String charset, String contentType, String jsFunction1, String jsFunction2, JSObject window)
		throws SignException
	{
		new PKCS11PasswdDlg(ConfigManager.instance().getSignImpl(), getCodeBase().toString(), data, charset, contentType, jsFunction1, jsFunction2, window);
	}

}
