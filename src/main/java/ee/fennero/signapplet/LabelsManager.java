/*
 * Loads the dialog and error texts once, on the first instance() call, into one shared table.
 * getLabel returns null for a key the file lacks, and a failed load is printed and leaves the
 * table empty.
 */
package ee.fennero.signapplet;

import java.io.InputStream;
import java.util.Properties;

/**
 * Texts of the dialogs and error messages, read from labels.properties in the jar.
 */
public class LabelsManager
{
	private static LabelsManager m_instance;
	private Properties m_labels = new Properties();


	private LabelsManager()
	{
		try
		{
			InputStream is = LabelsManager.class.getResourceAsStream("labels.properties");
			m_labels.load(is);
			is.close();
		}
		catch (Exception ex)
		{
			System.out.println("ERROR reading labels: " + ex);
		}
	}


	public static synchronized LabelsManager instance()
	{
		if (m_instance == null) m_instance = new LabelsManager();
		return m_instance;
	}


	public String getLabel(String key)
	{
		return m_labels.getProperty(key);
	}

}
