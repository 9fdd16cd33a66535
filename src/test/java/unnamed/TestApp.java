package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, as the README does but without a window, in this JVM so
 * that tests reach the running program.
 */
public final class TestApp {

	/**
	 * The running controller, once it has shown its first page.
	 */
	public static synchronized AppController start() throws InterruptedException {
		if (AppController.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "com.sk.jclient.Main", "--propertiesjad", "jclient.jad" });
		}
		for (int i = 0; i < 200 && (AppController.instance == null || AppController.rendering || AppController.loadingPage
				|| Display.getDisplay(AppController.instance.midlet).getCurrent() != GameScreen.getInstance()); i++) {
			Thread.sleep(50);
		}
		return AppController.instance;
	}
}
