/*
 * Wraps a card-read result (code, driver list, token names) as a Runnable that passes it to the
 * dialog's cardReadDone when run.
 */
package ee.fennero.signapplet;

import java.util.Vector;

public class CardInitReporter implements Runnable
{
	private SignDlg m_dlgSign;
	private PKCS11PasswdDlg m_dlgPkcs11;
	private int m_rc;
	private Vector m_vec;
	private String[] m_toks;


	/**
	 * Each constructor sets one dialog field; the other stays null.
	 */
	public CardInitReporter(PKCS11PasswdDlg dlg, int rc, Vector vec, String[] toks)
	{
		m_dlgPkcs11 = dlg;
		m_rc = rc;
		m_vec = vec;
		m_toks = toks;
	}


	public CardInitReporter(SignDlg dlg, int rc, Vector vec, String[] toks)
	{
		m_dlgSign = dlg;
		m_rc = rc;
		m_vec = vec;
		m_toks = toks;
	}


	public void run()
	{
		if (m_dlgPkcs11 != null) m_dlgPkcs11.cardReadDone(m_rc, m_vec, m_toks);
	}

}
