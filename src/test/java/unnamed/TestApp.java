package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in this JVM (each test class runs in a JVM of its own), as the README
 * does but without a window, so that tests reach the running program.
 */
public final class TestApp {

	/**
	 * The running controller, once it has shown its first page.
	 */
	public static AppController start() throws Exception {
		return start("");
	}

	/**
	 * The same with settings, JAD lines such as "UpdateOnError: true\n", added to the project's
	 * JAD; it returns once the first page or an alert is shown.
	 */
	public static synchronized AppController start(String settings) throws Exception {
		if (AppController.instance == null) {
			String jad = "jclient.jad";
			if (settings.length() > 0) {
				File file = new File("target/test.jad");
				FileOutputStream out = new FileOutputStream(file);
				out.write(Files.readAllBytes(new File(jad).toPath()));
				out.write(settings.getBytes("UTF-8"));
				out.close();
				jad = file.getPath();
			}
			Headless.main(new String[] { "--appclassloader", "system", "com.sk.jclient.Main", "--propertiesjad", jad });
		}
		for (int i = 0; i < 200; i++) {
			Displayable shown = AppController.instance == null ? null : Display.getDisplay(AppController.instance.midlet).getCurrent();
			if (shown instanceof Alert || shown == GameScreen.getInstance() && !AppController.rendering && !AppController.loadingPage) {
				break;
			}
			Thread.sleep(50);
		}
		return AppController.instance;
	}
}
