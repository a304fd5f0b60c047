/*
 * Checks the card libraries off the UI thread and maps the outcome to one READ_* code. The code,
 * driver list and token names then go to the supplied dialog through SwingUtilities.invokeLater.
 * Callers can also read getRc and getTokenNames afterwards.
 */
package ee.fennero.signapplet;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class CardReaderThread extends Thread
{
	public static final int READ_UNKNOWN = 0;
	public static final int READ_OK = 1;
	public static final int READ_PKCS11_INIT = 2;
	public static final int READ_CARD_ERR = 3;

	private int m_rc = READ_UNKNOWN;
	private SignImpl m_signImpl;
	private SignDlg m_dlgSign;
	private PKCS11PasswdDlg m_dlgPkcs11;
	private String[] m_tokenNames;
	private Vector m_vecDrivers;


	public CardReaderThread(SignImpl signImpl, SignDlg dlg)
	{
		m_signImpl = signImpl;
		m_dlgSign = dlg;
		m_dlgPkcs11 = null;
		m_tokenNames = null;
	}


	public CardReaderThread(SignImpl signImpl, PKCS11PasswdDlg dlg)
	{
		m_signImpl = signImpl;
		m_dlgSign = null;
		m_dlgPkcs11 = dlg;
		m_tokenNames = null;
	}


	public int getRc()
	{
		return m_rc;
	}


	public String[] getTokenNames()
	{
		return m_tokenNames;
	}


	public void run()
	{
		// Every path below leaves m_rc non-zero, so calling run again on the same object does
		// nothing.
		if (m_rc == READ_UNKNOWN)
		{
			try
			{
				m_vecDrivers = m_signImpl.checkLibraries();
				// Token names are read only when checkLibraries returns null or an empty vector;
				// otherwise m_tokenNames stays null.
				if (m_vecDrivers == null || m_vecDrivers.size()==0) 
					m_tokenNames = m_signImpl.getAvailableTokenNames();
				m_rc = READ_OK;
			}
			catch (java.lang.UnsatisfiedLinkError le)
			{
				// A native library that fails to link counts as a PKCS11 init failure, as does any
				// other unexpected throwable below.
				m_rc = READ_PKCS11_INIT;
				System.out.println("LIBRARY LOAD ERROR: " + le.getClass().getName());
				if (le.getMessage() != null) System.out.println(" - " + le.getMessage());
				le.printStackTrace(System.out);
			}
			catch (SignException se)
			{
				m_rc = READ_CARD_ERR;
				System.out.println("CARD READ ERROR: " + se.getClass().getName());
				if (se.getMessage() != null) System.out.println(" - " + se.getMessage());
				se.printStackTrace(System.out);
			}
			catch (Throwable ex)
			{
				m_rc = READ_PKCS11_INIT;
				System.out.println("OTHER ERROR in CardThread: " + ex.getClass().getName());
				if (ex.getMessage() != null) System.out.println(" - " + ex.getMessage());
				ex.printStackTrace(System.out);
			}
			// The catches don't return, so the result is posted for failures too, and is delivered
			// on the event thread.
			if (m_dlgSign != null) SwingUtilities.invokeLater(new CardInitReporter(m_dlgSign, m_rc, m_vecDrivers, m_tokenNames));
			else if (m_dlgPkcs11 != null) SwingUtilities.invokeLater(new CardInitReporter(m_dlgPkcs11, m_rc, m_vecDrivers, m_tokenNames));
			System.out.println("Card init thread exiting!");
		}
	}

}
