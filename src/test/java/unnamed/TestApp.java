package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, as the README does but without a window, in this JVM so
 * that tests reach the running program.
 */
public final class TestApp {

	/**
	 * The running controller, once its start has set up the script engine and the updater.
	 */
	public static synchronized AppController start() throws InterruptedException {
		if (AppController.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "com.sk.jclient.Main", "--propertiesjad", "jclient.jad" });
		}
		for (int i = 0; i < 200 && (AppController.instance == null || !AppController.instance.started); i++) {
			Thread.sleep(50);
		}
		return AppController.instance;
	}
}
