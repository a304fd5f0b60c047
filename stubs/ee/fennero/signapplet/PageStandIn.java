package ee.fennero.signapplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import netscape.javascript.JSObject;

/**
 * Stand-in for the web page and the browser's Java Plug-in that hosts the applet: creates
 * SignApplet with a code base folder and calls signData as the page's JavaScript does. Its window
 * prints each script it is handed, so the signed document shows on standard output.
 * Usage: PageStandIn CODEBASE_FOLDER DATA CHARSET CONTENT_TYPE
 */
public class PageStandIn
{

	public static void main(String[] args) throws Exception
	{
		create(new File(args[0])).signData(args[1], args[2], args[3], "signDone", "signCancelled", new Window());
	}


	public static SignApplet create(File codeBase) throws Exception
	{
		final URL url = codeBase.toURI().toURL();
		SignApplet applet = new SignApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return url; }
			public URL getCodeBase() { return url; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		return applet;
	}


	/**
	 * The page's window: eval prints the script; the applet calls nothing else.
	 */
	public static class Window extends JSObject
	{
		public Object eval(String script)
		{
			System.out.println(script);
			return null;
		}

		/**
		 * A browser's JSObject reaches the page's script; these instead return null and change
		 * nothing.
		 */
		public Object call(String name, Object... args) { return null; }
		public Object getMember(String name) { return null; }
		public void setMember(String name, Object value) { }
		public void removeMember(String name) { }
		public Object getSlot(int index) { return null; }
		public void setSlot(int index, Object value) { }
	}

}
