package ee.fennero.signapplet;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from SignApplet.cfg in the jar, where a Java system property of the same name
 * overrides the file; holds the signing backend between a card read and the signing.
 */
public class ConfigManager
{
	private static ConfigManager m_instance;
	private Properties m_props = new Properties();
	private SignImpl m_signImpl;


	private ConfigManager()
	{
		try
		{
			InputStream is = ConfigManager.class.getResourceAsStream("SignApplet.cfg");
			m_props.load(is);
			is.close();
		}
		catch (Exception ex)
		{
			System.out.println("ERROR reading config: " + ex);
		}
	}


	public static synchronized ConfigManager instance()
	{
		if (m_instance == null) m_instance = new ConfigManager();
		return m_instance;
	}


	public String getProperty(String key)
	{
		// A system property wins over the file; when neither has the key the result is null.
		return System.getProperty(key, m_props.getProperty(key));
	}


	public synchronized SignImpl getSignImpl() throws SignException
	{
		if (m_signImpl == null)
		{
			int debug = Integer.parseInt(getProperty("DEBUG_LEVEL"));
			SignImpl signImpl = new PKCS11Sign(false, debug);
			signImpl.init(debug, Integer.parseInt(getProperty("OPERATION_MODE")));
			// Stored only after init returns, so a failed init leaves nothing behind and the next
			// call tries again.
			m_signImpl = signImpl;
		}
		return m_signImpl;
	}


	/**
	 * Resets the backend and drops it, so that the next getSignImpl starts afresh.
	 */
	public synchronized void resetSignImpl() throws SignException
	{
		SignImpl signImpl = m_signImpl;
		// Cleared before reset runs, so even if reset throws, the next getSignImpl builds a new
		// backend.
		m_signImpl = null;
		if (signImpl != null) signImpl.reset();
	}

}
