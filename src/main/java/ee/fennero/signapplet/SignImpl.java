/*
 * Interface for a token-based signing backend: it is set up with a debug level and operation mode,
 * lists available tokens, selects one by number and PIN, and exposes certificates, signing,
 * digesting and library checks.
 */
package ee.fennero.signapplet;

import java.security.cert.X509Certificate;
import java.util.Vector;

public interface SignImpl {
	/**
	 * The mode constants below are the values for the operMode argument of init, which getOperMode
	 * reports back.
	 */
	public static final int OPERATION_MODE_AUTHENTICATE = 1;
	public static final int OPERATION_MODE_DIGITAL_SIGNATURE = 2;
	void init(int debug,int operMode) throws SignException;
	int getDebugLevel();
	int getOperMode();
	void selectToken(int tokenNumber, String pin) throws SignException;

	String[] getAvailableTokenNames() throws SignException;
	String[] getSubjectNames();
	boolean hasProtectedAuthPath(int i);
	X509Certificate getCert(int i);
	byte[] sign(byte[] data) throws SignException;
	void reset() throws SignException;
	boolean isReadyToLoadCard();
	boolean isLoggedIn();
	byte[] digest(byte[] data) throws SignException;
	Vector checkLibraries()  throws SignException;
}
