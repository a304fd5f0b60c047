/*
 * Drives signing from end to end as the page and a user would. startSigning creates the applet on
 * a code base folder and calls signData with a window whose eval records each script in a queue.
 * The helpers then scan the showing Swing windows for labels, buttons, fields and error boxes by
 * their label text and act on them. nextScript takes the page call the dialog made, and
 * assertSigned checks the document that call carries. Each wait fails after about a minute, so a
 * test must start signing before it waits on any component.
 */
package ee.fennero.signapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the applet as the page does and works its PIN dialog as a user does, on the test card
 * that stubs/make-card.sh makes (user PIN 1234).
 */
public abstract class CardTestBase
{
	protected static final String PIN = "1234";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Filled by whichever thread calls eval and drained by nextScript, so it is a blocking,
	 * thread-safe queue.
	 */
	private final BlockingQueue<String> m_scripts = new LinkedBlockingQueue<String>();

	/** The page's window, recording each script the applet hands it. */
	private final PageStandIn.Window m_window = new PageStandIn.Window()
	{
		public Object eval(String script)
		{
			m_scripts.add(script);
			// Still passes the script on, so it is also printed to standard output.
			return super.eval(script);
		}
	};


	protected void startSigning(File codeBase) throws Exception
	{
		startSigning(codeBase, "Hello", "UTF-8");
	}


	protected void startSigning(File codeBase, String data, String charset) throws Exception
	{
		// assertSigned and the cancel checks in the tests look for the signDone and signCancelled
		// names given here.
		PageStandIn.create(codeBase).signData(data, charset, "EMBEDDED", "signDone", "signCancelled", m_window);
	}


	protected String nextScript() throws InterruptedException
	{
		// Waits up to 60 seconds. A null result means the page was never called, and the test then
		// fails instead of hanging.
		String script = m_scripts.poll(60, TimeUnit.SECONDS);
		assertNotNull("the page was not called", script);
		return script;
	}


	protected static String label(String key)
	{
		return LabelsManager.instance().getLabel(key);
	}


	/** Waits for a showing component of the type that passes the test. */
	protected static <T extends Component> T waitFor(Class<T> type, Predicate<T> test) throws InterruptedException
	{
		// 600 rounds of 100 ms give about a minute. The windows are listed again on each round
		// because dialogs open while the test is waiting.
		for (int i = 0; i < 600; i++)
		{
			for (Window w : Window.getWindows())
			{
				T found = find(w, type, test);
				if (found != null) return found;
			}
			Thread.sleep(100);
		}
		// fail throws, so the null return is never reached.
		fail("no " + type.getSimpleName() + " was shown");
		return null;
	}


	private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test)
	{
		// Searches depth first. A component matches only while it is showing, so disposed dialogs
		// from earlier steps are skipped.
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}


	protected static void waitForMessage(String key) throws InterruptedException
	{
		waitFor(JLabel.class, l -> label(key).equals(l.getText()));
	}


	protected static void click(String key) throws InterruptedException
	{
		JButton but = waitFor(JButton.class, b -> label(key).equals(b.getText()));
		// invokeLater returns at once, so the test keeps running even if the click opens a modal
		// dialog that holds the event thread.
		SwingUtilities.invokeLater(but::doClick);
	}


	/** Waits for the error box with the label's text, then closes it as the user does. */
	protected static void dismissError(String key) throws Exception
	{
		// Takes the first showing option pane, so only one error box can be told apart at a time.
		JOptionPane error = waitFor(JOptionPane.class, p -> true);
		assertEquals(label(key), error.getMessage());
		// Disposing the box's window closes it, so the dialog behind it can carry on.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
	}


	protected static void enterPin(String pin) throws Exception
	{
		JPasswordField field = waitFor(JPasswordField.class, f -> true);
		// The text is set on the event thread, as Swing requires for its components.
		SwingUtilities.invokeAndWait(() -> field.setText(pin));
		click("STANDARD_BTN_OK");
	}


	/**
	 * Checks that the page got signDone with a document whose signature verifies over its
	 * SignedInfo with the certificate in it, and whose DataFile digest is the one signed.
	 */
	protected static X509Certificate assertSigned(String script) throws Exception
	{
		assertTrue(script, script.startsWith("signDone('") && script.endsWith("')"));
		// Strips the call around the document: signDone('<doc>') leaves <doc>.
		String doc = script.substring("signDone('".length(), script.length() - 2);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
			new ByteArrayInputStream(Base64.getDecoder().decode(text(doc, "<X509Certificate Id=\"S0-CERT\">", "</X509Certificate>"))));
		// The SignedInfo element is verified as its exact text, encoded as UTF-8, so any change to
		// its bytes fails the check.
		String signedInfo = doc.substring(doc.indexOf("<SignedInfo"), doc.indexOf("</SignedInfo>") + "</SignedInfo>".length());
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(cert.getPublicKey());
		sig.update(signedInfo.getBytes("UTF-8"));
		assertTrue("signature", sig.verify(Base64.getDecoder().decode(text(doc, "<SignatureValue Id=\"S0-SIG\">", "</SignatureValue>"))));
		String dataFile = doc.substring(doc.indexOf("<DataFile"), doc.indexOf("</DataFile>") + "</DataFile>".length());
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(dataFile.getBytes("UTF-8"));
		// The whole DataFile element, from start tag to end tag, must hash to the DigestValue
		// inside SignedInfo.
		assertEquals(Base64.getEncoder().encodeToString(digest), text(signedInfo, "<DigestValue>", "</DigestValue>"));
		return cert;
	}


	private static String text(String doc, String start, String end)
	{
		// Takes the text between the first start marker and the next end marker after it.
		int from = doc.indexOf(start) + start.length();
		return doc.substring(from, doc.indexOf(end, from));
	}

}
