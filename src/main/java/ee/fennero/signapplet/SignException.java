/*
 * Carries a numeric error code and the captured stack trace text alongside the message;
 * handleException converts any caught exception into one of these, always by throwing it.
 */
package ee.fennero.signapplet;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SignApplet specific exception class.
 */
public class SignException extends Exception {
	/**
	 * One of the ERR_ constants below, chosen by handleException.
	 */
	private int m_code;
	private String m_trace;

	public static final int ERR_OK = 0;
	public static final int ERR_INIT_LABELS = 1;
    public static final int ERR_SIGN = 104;
    public static final int ERR_DIGEST = 106;
    public static final int ERR_NO_PROVIDER = 108;
    public static final int ERR_PKCS11_TOKENS = 111;
    public static final int ERR_PKCS11_LOGIN = 112;
    public static final int ERR_PKCS11_CERTIFICATE = 113;
    public static final int ERR_PKCS11_CLOSE = 114;
    public static final int ERR_PKCS11_FINALIZE = 115;
    public static final int ERR_INCORRECT_PIN = 120;

	public SignException(int code, String msg, String trace) {
		super(msg);
		m_code = code;
		m_trace = trace;
	}

	public int getCode() {
		return m_code;
	}

	public String getTrace() {
		return m_trace;
	}

	/**
	 * The message is the class name, followed by " - " and the original message when there is one.
	 * The code is defaultErrCode unless the message contains CKR_PIN_INCORRECT or CKR_PIN_LEN
	 * (which also matches longer names starting with it); those map to ERR_INCORRECT_PIN, so a PIN
	 * error raised under any default code still reaches the caller as a PIN error.
	 */
	public static void handleException(Exception e, int defaultErrCode) throws SignException {
		StringBuffer sbTypeErr = new StringBuffer(e.getClass().getName());
		String strErr = null;

		if (e.getMessage() != null) {
			sbTypeErr.append(" - ");
			strErr = e.getMessage();
			sbTypeErr.append(strErr);
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		int errCode = defaultErrCode;
		if (strErr != null && strErr.indexOf("CKR_PIN_INCORRECT") != -1) errCode = SignException.ERR_INCORRECT_PIN;
		if (strErr != null && strErr.indexOf("CKR_PIN_LEN") != -1) errCode = SignException.ERR_INCORRECT_PIN;

		throw new SignException(errCode, sbTypeErr.toString(), sw.toString());
	}

}
