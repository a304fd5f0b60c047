/*
 * Signs hashes and reads certificates through a PKCS#11 driver loaded with the IAIK wrapper,
 * choosing between signing and authentication certificates by key usage. The driver is loaded
 * lazily. The first call to getAvailableTokenNames, getTokenNames or openSession runs initPKCS11,
 * which loads the configured driver, enumerates slots, keeps the tokens whose first certificate
 * fits the mode and collects those certificates in m_vecCerts. selectToken then opens a logged-in
 * session, and sign, getCertificate and closeSession act on that session. reset closes the session
 * and drops the module reference so the next query loads the cards again. On Windows,
 * checkLibraries can first copy the driver from the classpath into a system directory.
 */
package ee.fennero.signapplet;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

public class PKCS11Sign implements SignImpl {
	private String pkcs11ModuleName;
	private Module pkcs11Module;
	/**
	 * Tokens kept by initPKCS11, in slot order; the index into this array is the token number used
	 * by selectToken, openSession and getTokensInfo.
	 */
	private Token[] availableTokens;
	/**
	 * Certificates appended by isSignatureToken in the same step that accepts its token, so entry
	 * i normally belongs to availableTokens[i]; getSubjectNames, getCert and getCertCount read it.
	 */
	private Vector m_vecCerts;
	/**
	 * Session opened and logged in by openSession; sign, getCertificate and closeSession
	 * dereference it, and closeSession sets it back to null.
	 */
	private Session currentSession;
	/**
	 * Index of the token logged into by selectToken, or -1 when none; isLoggedIn tests exactly
	 * this.
	 */
	private int m_selToken;
	private String m_currPasswd;

	// DER DigestInfo prefix for SHA-1, prepended to the hash before raw RSA_PKCS signing
	private byte[] sha1AlgPrefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03,
	                    0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };

	/**
	 * Verbosity of console output: 2 traces loading and login, 3 adds slots and tokens, 4 adds
	 * certificate and signing data.
	 */
	private int m_DebugLevel;
	private int m_operMode;
	/**
	 * Cleared by initPKCS11 and read by finalize, which calls the native finalize only when it is
	 * true.
	 */
	private boolean m_bInitByThisLib;
	/**
	 * When true, tokens are accepted for authentication rather than signing; init recomputes it
	 * from the operation mode.
	 */
	public boolean m_doAuth;

	class CheckExistsLibrary implements PrivilegedAction {
	   private String m_libraryName;

	   public CheckExistsLibrary(String libraryName) {
	      m_libraryName = libraryName;
	   }

	   /**
	    * Returns the absolute path of the driver file when it has to be installed, or null when it
	    * looks present or the system is not Windows.
	    */
	   public Object run() {
		  String ret = null;
	      // System.mapLibraryName adds the platform's library prefix and suffix to the configured
	      // name, so the file name matches what the loader looks for.
	      String chckName = System.mapLibraryName(m_libraryName);
	      if (m_DebugLevel >= 2) System.out.println("Checking lib: "+chckName);

	      String libPath = System.getProperty("java.library.path");
	      if (m_DebugLevel >= 2) System.out.println("Libpath: "+libPath);
	      String OS = System.getProperty("os.name");
	      if (m_DebugLevel >= 2) System.out.println("OP-SYS: "+OS);

	      // Picks the first java.library.path entry whose upper-cased name ends with one of the
	      // system directory suffixes; if none matches, cmp keeps the last entry examined.
	      if (OS.indexOf("Windows") != -1) {
	    	  StringTokenizer sTokenizer = new StringTokenizer(libPath, ";");
	    	  String cmp = null;
	    	  while (sTokenizer.hasMoreTokens()) {
	    		  cmp = sTokenizer.nextToken();
	    		  if ((cmp.toUpperCase().endsWith("SYSTEM32")
	    	  		|| cmp.toUpperCase().endsWith("SYSTEM")
			  		|| cmp.toUpperCase().endsWith("WINNT")
			  		|| cmp.toUpperCase().endsWith("WINDOWS")
			  		|| cmp.toUpperCase().endsWith("WIN")))
			  		{
	    			  break;
	    		  }
			   }

			   File libFile = new File(cmp+File.separator+chckName);
			   if (m_DebugLevel >= 2) System.out.println("Checking file: "+libFile.getAbsolutePath());
			   // A file under 1000 bytes counts as missing too, so an empty or truncated copy is
			   // reported as well.
			   if (!libFile.exists() || libFile.length() < 1000) {
				   ret = libFile.getAbsolutePath();
				   if (m_DebugLevel >= 2) System.out.println("Must install: "+ret);
			   }
	      }
		  return ret;
	   }
	}

	class InstallAndLoadLibrary implements PrivilegedAction {
		   private String m_libraryName;

		   public InstallAndLoadLibrary(String libraryName) {
		      m_libraryName = libraryName;
		   }

		   /**
		    * Copies the driver from the classpath into the directory chosen by the same rule as
		    * CheckExistsLibrary; it does nothing off Windows or when the file already exists, and
		    * always returns null.
		    */
		   public Object run() {
		      String chckName = System.mapLibraryName(m_libraryName);
		      if (m_DebugLevel >= 2) System.out.println("Installing lib: "+chckName);
		      String OS = System.getProperty("os.name");
		      if (m_DebugLevel >= 2) System.out.println("OP-SYS: "+OS);
		      if (OS.indexOf("Windows") != -1) {
		    	  String libPath = System.getProperty("java.library.path");
		    	  StringTokenizer sTokenizer = new StringTokenizer(libPath, ";");
		    	  String cmp = null;
		    	  while (sTokenizer.hasMoreTokens()) {
		    		  cmp = sTokenizer.nextToken();
		    		  if ((cmp.toUpperCase().endsWith("SYSTEM32")
		    	  		|| cmp.toUpperCase().endsWith("SYSTEM")
				  		|| cmp.toUpperCase().endsWith("WINNT")
				  		|| cmp.toUpperCase().endsWith("WINDOWS")
				  		|| cmp.toUpperCase().endsWith("WIN")))
				  		{
		    			  break;
		    		  }
				   }

				   File libFile = new File(cmp+File.separator+chckName);
				   if (m_DebugLevel >= 2) System.out.println("Checking file: "+libFile.getAbsolutePath());
				   if (!libFile.exists()) {
					   try {
						       if (m_DebugLevel >= 2) System.out.println("Installing to: "+cmp+File.separator+chckName);
					           // Bytes are copied one at a time until read returns -1; if the
					           // resource is absent, getResourceAsStream gives null and the first
					           // read fails into the catch.
					           try (InputStream in = getClass().getClassLoader().getResourceAsStream(chckName);
					                FileOutputStream out = new FileOutputStream(cmp+File.separator+chckName )) {
					           int i;
					           while ((i = in.read()) >  -1) {
					        	   out.write(i);
					           }
					           }
					       }
					       catch (Exception e)
					       {
					         System.err.println("Error installing library: "+chckName+" - "+e.toString());
					         e.printStackTrace(System.out);
					         // Deleting after any failure removes a partial file, so the exists
					         // test lets a later run try the copy again.
					         libFile.delete();
					       }

					   if (m_DebugLevel >= 2) System.out.println("Installed!");
				   }
			   }
		      return null;
		   }
	}

	/**
	 * Creating this class does not open PKCS11 module yet, smartcards,etc.
	 */
	public PKCS11Sign(boolean doAuth, int debugLevel)
		throws SignException {
		m_DebugLevel = debugLevel;
	    // -1 marks that no token is logged in yet.
	    m_selToken = -1;
	    m_currPasswd = null;
	    m_doAuth = doAuth;
	}

	public void init(int debug, int operMode)
		throws SignException {
		m_DebugLevel = debug;
		m_operMode = operMode;
		// Only the authentication mode sets m_doAuth; any other value selects signing
		// certificates. It must run before tokens are enumerated, since isSignatureToken reads the
		// flag.
		m_doAuth = (operMode == OPERATION_MODE_AUTHENTICATE);
	}

	public int getDebugLevel()
	{
		return m_DebugLevel;
	}

	public int getOperMode()
	{
		return m_operMode;
	}

	public boolean isLoggedIn()
	{
		return m_selToken != -1;
	}

	public boolean isReadyToLoadCard()
	{
		// True while no module is loaded, that is before the first enumeration or after reset.
		return pkcs11Module == null;
	}

	/**
	 * Installs the configured driver where a copy is shipped, then returns the paths of the
	 * drivers that are still missing; both steps act on Windows only.
	 */
	public Vector checkLibraries()
		throws SignException {
		String driver = ConfigManager.instance().getProperty("SIGN_PKCS11_DRIVER");
		// Installing runs before the check, so a successful copy is not reported as missing; the
		// returned Vector holds at most one path and is empty off Windows.
		AccessController.doPrivileged(new InstallAndLoadLibrary(driver));
		Vector vecDrivers = new Vector();
		String missing = (String) AccessController.doPrivileged(new CheckExistsLibrary(driver));
		if (missing != null) vecDrivers.add(missing);
		return vecDrivers;
	}

	private void initPKCS11(int debugLevel)
		throws SignException {
		m_DebugLevel = debugLevel;
		if (m_DebugLevel >= 2) System.out.println("initPKCS11()");
		m_bInitByThisLib = false;

	    // Each load starts a fresh certificate list, so certificates from a previous card are not
	    // mixed with the new tokens.
	    m_vecCerts = new Vector();
	   	try
		{
		pkcs11ModuleName = System.mapLibraryName(
			ConfigManager.instance().getProperty("SIGN_PKCS11_DRIVER"));
		if (m_DebugLevel >= 2) System.out.println("module: "+pkcs11ModuleName);
		// Loading the native library runs under doPrivileged so it uses this code's permissions
		// rather than its callers'; an IOException from Module.getInstance becomes an
		// UnsatisfiedLinkError, which the catch below logs and rethrows.
		PrivilegedExceptionAction act = new PrivilegedExceptionAction() {
			public Object run()
			       throws UnsatisfiedLinkError {
				String libraryName = System.mapLibraryName(ConfigManager.instance().getProperty("SIGN_PKCS11_DRIVER"));
				if (m_DebugLevel >= 2) System.out.println("Init module: "+libraryName);
			    try {
					return Module.getInstance(libraryName);
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			    throw new UnsatisfiedLinkError();
			}
	    };

	    pkcs11Module = (Module)AccessController.doPrivileged(act);
	    if (m_DebugLevel >= 2) System.out.println("PKCS11 module loaded");
	    pkcs11Module.initialize(null);
	    // The JVM keeps the driver initialized and never initializes it again after a finalize,
	    // so the next card read would fail: the module is left to the JVM, not finalized here.
		}
	    catch (UnsatisfiedLinkError e)
	    {
	    	System.out.println("PKCS11 init err: library already loaded or not found");
	    	throw e;
	    }
	    catch (PKCS11Exception e)
	    {
	    	// A driver already initialized in this JVM reports CKR_CRYPTOKI_ALREADY_INITIALIZED,
	    	// which is treated as success. Other exceptions are only logged, so slot enumeration
	    	// below still runs whenever pkcs11Module was assigned.
	    	if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
	    	{
	    		System.out.println("PKCS11 err: "+e.toString());
	    		e.printStackTrace(System.out);
	    	}
	    }
	    catch (AccessControlException ace)
	    {
	    	System.out.println("PKCS11 access denied: "+ace.toString());
	    	throw ace;
	    }
	    catch (Exception e1) {
			System.out.println("PKCS11 init err: "+e1.toString());
			e1.printStackTrace(System.out);
		}
	    catch (Throwable te)
	    {
	    	System.out.println("Other error in PKCS11Init: "+te.toString());
	    	if (te.getMessage() != null) System.out.println(" - "+te.getMessage());
	    	te.printStackTrace(System.out);
	    }

	    try
	    {
	    	Slot slots[] = null;
	    	if (pkcs11Module != null)
	    	{
	    		// getSlotList(false) returns every slot, empty readers included; the loop skips
	    		// slots without a token.
	    		slots = pkcs11Module.getSlotList(false);
	    	}

	    	if (m_DebugLevel >= 3) System.out.println("Number of slots found: "+(slots != null ? slots.length : 0));
		    if (slots != null && slots.length > 0)
		    {
		    	Vector signTokens = new Vector();
		    	for (int i = 0; i < slots.length; i++)
		    	{
		    		SlotInfo slinfo = slots[i].getSlotInfo();
		    		if (m_DebugLevel >= 3) System.out.println("Slot: "+slinfo);
		    		if (!slinfo.isTokenPresent()) continue;
		    		Token token = slots[i].getToken();
		    		if (m_DebugLevel >= 3) System.out.println("Token: "+token);

		    		try
		    		{
		    			// A token whose check throws is logged and skipped, so one unreadable card
		    			// does not keep the others from being listed.
		    			if (isSignatureToken(token)) signTokens.add(token);
		    		}
		    		catch (Exception e1) {
		    			System.out.println("Token err: "+e1.toString());
		    			e1.printStackTrace(System.out);
		    		}
		    	}

		    	availableTokens = new Token[signTokens.size()];
		    	for (int i = 0; i < signTokens.size(); i++)
		    	{
		    		availableTokens[i] = (Token) signTokens.get(i);
		    	}
		    }
		    else
		    {
		    	// With no slots an empty array is stored, so callers see zero tokens rather than
		    	// null; an exception before this point leaves availableTokens unchanged.
		    	availableTokens = new Token[0];
		    }
		    if (m_DebugLevel >= 2) System.out.println("Tokens: "+availableTokens.length);
	    }
	    catch (Exception e1) {
			System.out.println("PKCS11 err: "+e1.toString());
			e1.printStackTrace(System.out);
		}
	    catch (Throwable te)
	    {
	    	System.out.println("Other error in PKCS11Init: "+te.toString());
	    	if (te.getMessage() != null) System.out.println(" - "+te.getMessage());
	    	te.printStackTrace(System.out);
	    }
	}

	/**
	 * Opens a logged-in session on the given token and remembers the selection.
	 * @param nrofToken index of the token
	 * @throws SignException
	 */
	public void selectToken(int nrofToken, String passwd)
		throws SignException {
		if (m_DebugLevel >= 2) System.out.println("Login to token: "+nrofToken);
		openSession(nrofToken, (passwd != null ? passwd.toCharArray():null));
		// The selection and password are recorded only after openSession returns without throwing,
		// so a wrong PIN leaves the previous state.
		m_selToken = nrofToken;
		m_currPasswd = passwd;
		if (m_DebugLevel >= 2) System.out.println("Session ok!");
	}

	/**
	 * Returns the CN value of each collected certificate's subject, or null when none were
	 * collected; a subject without CN yields an empty string. For "CN=Test User, C=EE", splitting
	 * on ", " gives "CN=Test User" and "C=EE", and splitting the first on "=" gives "Test User".
	 */
	public String[] getSubjectNames()
	{
		if (m_vecCerts.size() == 0) return null;
		String[] subjects = new String[m_vecCerts.size()];

		for (int idx = 0; idx < m_vecCerts.size(); idx ++)
		{
			subjects[idx] = "";
			X509Certificate xcrt = getCert(idx);
			String subjectDN = xcrt.getSubjectDN().getName();

			String[] components = subjectDN.split(", ");
			for (int i = 0; i < components.length; i++)
			{
				if (m_DebugLevel >= 4) System.out.println("Component "+i+": "+components[i]);
				String[] Vals = components[i].split("=");
				if (m_DebugLevel >= 4) System.out.println("Subcomponents: "+Vals[0]+" "+Vals[1]);
				if (Vals[0].toUpperCase().compareTo("CN") == 0)
				{
					subjects[idx] = Vals[1];
					break;
				}
			}
			if (m_DebugLevel >= 2) System.out.println("Subject "+idx+": "+subjects[idx]);
		}
		return subjects;
	}

	public String[] getAvailableTokenNames()
		throws SignException {
		// Loads the module on first use; the result is null if loading left availableTokens null,
		// and a TokenException becomes a SignException with ERR_PKCS11_TOKENS.
		if (pkcs11Module == null) initPKCS11(m_DebugLevel);

		String[] tokenNames = null;
		try {
			if (availableTokens != null) tokenNames = new String[availableTokens.length];
			for (int i=0; availableTokens != null && i < availableTokens.length; i++) {
				TokenInfo tokenInfo = availableTokens[i].getTokenInfo();
				tokenNames[i] = tokenInfo.getLabel();
			}
		}
		catch (TokenException ti) {
			SignException.handleException(ti, SignException.ERR_PKCS11_TOKENS);
		}
		return tokenNames;
	}

	public TokenInfo getTokensInfo(int nrofToken)
		throws TokenException
	{
		// An index outside the array gives null instead of an exception.
		if (nrofToken >= 0 && nrofToken < availableTokens.length) return availableTokens[nrofToken].getTokenInfo();
		return null;
	}

	public boolean hasProtectedAuthPath(int nrofToken)
	{
		boolean isProtected = false;

		try {
			// For an index out of range the null info makes the next call throw, and the catch
			// turns that into false, as it does for any read error.
			TokenInfo tokenInfo = getTokensInfo(nrofToken);
			isProtected = tokenInfo.isProtectedAuthenticationPath();
		}
		catch (Exception e) {
			System.out.println("Error reading tokeninfo: "+e);
		}

		return isProtected;
	}

	public void openSession(int tokenNr, char[] password)
		throws SignException {
		if (pkcs11Module == null) initPKCS11(m_DebugLevel);
		try {
			TokenInfo tokenInfo = availableTokens[tokenNr].getTokenInfo();
			if (m_DebugLevel >= 2) System.out.println("Login to token: "+tokenInfo.getLabel()+" index: "+tokenNr);
			// The session is logged in with the given PIN, null included; sign and getCertificate
			// later reuse it.
			currentSession = availableTokens[tokenNr].openSession(true, false, null, null);
			currentSession.login(true, password);
		}
		catch (PKCS11Exception p11) {
			System.out.println("Login error1: "+p11);
			// When the token already has a logged-in user, the session is closed and the whole
			// open and login is retried by a recursive call.
			if (p11.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
			{
				closeSession();
				openSession(tokenNr, password);
			}
			else if (p11.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT
					|| p11.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD)
			{
				// CKR_ARGUMENTS_BAD is grouped with a wrong PIN, so both reach the caller as
				// ERR_INCORRECT_PIN after the session is closed.
				closeSession();
				SignException.handleException(p11, SignException.ERR_INCORRECT_PIN);
			}
			else
			{
				SignException.handleException(p11, SignException.ERR_SIGN);
			}
		}
		catch (TokenException te) {
			System.out.println("Login error2: "+te);
			SignException.handleException(te, SignException.ERR_SIGN);
		}
	}

	/**
	 * Decides from the first certificate object on the token, read in a temporary session, whether
	 * the token fits the current mode; when it does, that certificate is appended to m_vecCerts.
	 * Errors close the temporary session and are rethrown as a SignException with
	 * ERR_PKCS11_LOGIN.
	 */
	public boolean isSignatureToken(Token token)
		throws SignException {
		boolean signToken = false;
		Session session = null;
		try {
			if (m_DebugLevel >= 4) System.out.println("isSignatureToken - start: "+token);
			session = token.openSession(true, false, null, null);
			session.findObjectsInit(new X509PublicKeyCertificate());
			PKCS11Object[] objs = session.findObjects(1);
			if (m_DebugLevel >= 4) System.out.println("Certs: "+objs.length);

			if (objs.length > 0)
			{
				if (m_DebugLevel >= 4) System.out.println("Examining cert data");
				X509PublicKeyCertificate crt = (X509PublicKeyCertificate) objs[0];
				if (m_DebugLevel >= 4) System.out.println("Cert0: "+crt);
				CertificateFactory factory
				  = CertificateFactory.getInstance("X.509");
				byte rawCrt[] = crt.getValue().getByteArrayValue();
				if (m_DebugLevel >= 4) System.out.println("Cert data: "+rawCrt.length+" bytes");
				X509Certificate xcrt = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rawCrt));
				if (m_DebugLevel >= 4) System.out.println("Cert: "+xcrt);
				boolean[] keyUsage = xcrt.getKeyUsage();
				if (m_DebugLevel >= 4) System.out.println("KeyUsages: "+(keyUsage != null ? keyUsage.length : 0));
				// Index 1 of getKeyUsage is the nonRepudiation bit; only certificates with it
				// count as signing certificates, and all others, including those without a key
				// usage extension, count as authentication certificates.
				if (keyUsage != null && keyUsage.length > 2 && keyUsage[1] == true)
				{
					if (m_DebugLevel >= 4) System.out.println("Signature cert!");
					if (!m_doAuth)
					{
						signToken = true;
						m_vecCerts.add(xcrt);
					}
				}
				else
				{
					if (m_DebugLevel >= 4) System.out.println("Auth cert!");
					if (m_doAuth)
					{
						signToken = true;
						m_vecCerts.add(xcrt);
					}
				}
			}
			// The search is ended before the temporary session is closed; this session is separate
			// from currentSession.
			session.findObjectsFinal();
			session.closeSession();
		}
		catch (Exception e) {
			try { if (session != null) session.closeSession(); } catch (TokenException te) { }
			SignException.handleException(e, SignException.ERR_PKCS11_LOGIN);
		}
		if (m_DebugLevel >= 4) System.out.println("isSignatureToken - end: ");
		return signToken;
	}

	public int getCertCount()
	{
		return m_vecCerts.size();
	}

	public X509Certificate getCert(int nIndex)
	{
		if (m_vecCerts != null && m_vecCerts.size() > nIndex)
		{
			return (X509Certificate) m_vecCerts.elementAt(nIndex);
		}
		return null;
	}

	/**
	 * Signs with the first RSA private key visible in the current session, so selectToken must
	 * have run; returns null when no key is found.
	 */
	public byte[] sign(byte[] data)
		throws SignException {

		byte[] signature = null;
		if (m_DebugLevel >= 4) System.out.println("sign("+Base64Util.encode(data, 0)+")");
		try {
			RSAPrivateKey key = new RSAPrivateKey();
			currentSession.findObjectsInit(key);
			PKCS11Object[] objs = currentSession.findObjects(1);
			currentSession.findObjectsFinal();
			if (objs != null && objs.length > 0)
			{
				if (m_DebugLevel >= 4) System.out.println("Keys: "+objs.length);
				RSAPrivateKey kk = (RSAPrivateKey) objs[0];
				if (m_DebugLevel >= 4) System.out.println("Sign key: "+(kk == null ? "NULL" : "OK"));

                // CKM_RSA_PKCS pads but neither hashes nor encodes, so the DigestInfo prefix is
                // prepended here and data is expected to be a SHA-1 hash such as digest returns; a
                // 20-byte hash gives a 15 + 20 = 35 byte message.
                byte[] msgForSign = new byte[sha1AlgPrefix.length+data.length];
                System.arraycopy(sha1AlgPrefix, 0, msgForSign, 0, sha1AlgPrefix.length);
                System.arraycopy(data, 0, msgForSign, sha1AlgPrefix.length, data.length);
                if (m_DebugLevel >= 4) System.out.println("Signing("+Base64Util.encode(msgForSign, 0)+"), len: "+msgForSign.length);
				Mechanism alg = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
				currentSession.signInit(alg, kk);
				signature = currentSession.sign(msgForSign);
				if (m_DebugLevel >= 4) System.out.println("Signed: "+Base64Util.encode(signature, 0));
			}
		}
		catch (PKCS11Exception pk)
		{
			// A session that lost its login is reported as ERR_PKCS11_LOGIN; other token errors
			// become ERR_SIGN.
			if (pk.getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN)
			{
				SignException.handleException(pk, SignException.ERR_PKCS11_LOGIN);
			}
			else
			{
				SignException.handleException(pk, SignException.ERR_SIGN);
			}
		}
		catch (TokenException te)
		{
			SignException.handleException(te, SignException.ERR_SIGN);
		}
		return signature;
	}

	public Vector getTokenNames()
		throws Exception
	{
		Vector tokenNames = new Vector();
		// Unlike getAvailableTokenNames, this also reloads when the module exists but no token
		// array was built, and it returns an empty Vector rather than null when nothing is
		// available.
		if (pkcs11Module == null || availableTokens == null)
		{
			initPKCS11(m_DebugLevel);
		}

		for (int i=0; availableTokens != null && i < availableTokens.length; i++) {
			TokenInfo tokenInfo = availableTokens[i].getTokenInfo();
			tokenNames.add(tokenInfo.getLabel());
		}
		return tokenNames;
	}


	/**
	 * Reads and parses the first X.509 certificate object in the current session, returning null
	 * when there is none; parse and token errors become ERR_PKCS11_CERTIFICATE.
	 */
	public X509Certificate getCertificate()
		throws SignException {

		X509Certificate xcrt = null;
		try {
			X509PublicKeyCertificate crt = new X509PublicKeyCertificate();
			currentSession.findObjectsInit(crt);
			PKCS11Object[] objs = currentSession.findObjects(1);
			if (m_DebugLevel >= 4) System.out.println("Certs: "+objs.length);
			if (objs.length > 0)
			{
				crt = (X509PublicKeyCertificate) objs[0];
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				byte rawCrt[] = crt.getValue().getByteArrayValue();
				xcrt = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rawCrt));
			}
			currentSession.findObjectsFinal();
		}
		catch (CertificateException cex) {
			SignException.handleException(cex, SignException.ERR_PKCS11_CERTIFICATE);
		}
		catch (TokenException te) {
			SignException.handleException(te, SignException.ERR_PKCS11_CERTIFICATE);
		}

		return xcrt;
	}

	public void closeSession()
		throws SignException {

		try
		{
			// Needs an open session. CKR_USER_NOT_LOGGED_IN on logout is ignored so the session
			// still gets closed, while any other logout error throws before closing and leaves
			// currentSession set.
			currentSession.logout();
		}
		catch (PKCS11Exception pk)
		{
			if (pk.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN)
			{
				SignException.handleException(pk, SignException.ERR_PKCS11_CLOSE);
			}
		}
		catch (TokenException te) {
			SignException.handleException(te, SignException.ERR_PKCS11_CLOSE);
		}

		try {
        	currentSession.closeSession();
        }
        catch (TokenException te) {
			SignException.handleException(te, SignException.ERR_PKCS11_CLOSE);
        }
		currentSession = null;
	}

	public void finalize()
		throws SignException {

		try
		{
		    // The native finalize runs only when m_bInitByThisLib is set, in line with the note in
		    // initPKCS11; unless that call fails, the module reference is cleared so the next
		    // token query loads the driver again.
		    if (pkcs11Module == null || !m_bInitByThisLib)
		    {
		    	if (m_DebugLevel >= 4) System.out.println("Not finalizing, init = "+m_bInitByThisLib);
		    }
		    else
		    {
		    	if (m_DebugLevel >= 4) System.out.println("Finalizing pkcs11 module");
		    	pkcs11Module.finalize(null);
		    }
		    pkcs11Module = null;
		}
		catch (TokenException te)
		{
			SignException.handleException(te, SignException.ERR_PKCS11_FINALIZE);
		}
	}

	public void reset()
	throws SignException
	{
		// The session is closed while the module reference still exists, then the selection is
		// cleared and the module released.
		if (currentSession != null)	closeSession();
		m_selToken = -1;
		m_currPasswd = null;
		finalize();
	}

	public byte[] digest(byte[] data)
		throws SignException
	{
		byte[] res = null;
		try {
			// SHA-1 gives the hash that sign prefixes with its SHA-1 DigestInfo header; any
			// failure becomes ERR_DIGEST.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			res = md.digest();
		}
		catch (Exception e)
		{
			SignException.handleException(e, SignException.ERR_DIGEST);
		}
		return res;
	}

}
