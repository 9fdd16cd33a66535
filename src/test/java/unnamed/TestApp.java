package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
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

	/**
	 * The name of the page on the screen; null while a new page replaces it.
	 */
	public static String page() {
		PageScreen root = GameScreen.getInstance().rootPanel;
		return root == null ? null : root.getName();
	}

	/**
	 * Runs script text in the program; what it wrote with _d, or null when it failed.
	 */
	public static String run(String script) throws Exception {
		byte[] out = AppController.instance.scriptEngine.compile(new StringReader(script), "test", false);
		return out == null ? null : new String(out, "UTF-8");
	}

	/**
	 * The value of a script expression once it holds text (or after 5 s).
	 */
	public static String waitFor(String expression, String text) throws Exception {
		String value = run("_d(" + expression + ")");
		for (int i = 0; i < 250 && (value == null || !value.contains(text)); i++) {
			Thread.sleep(20);
			value = run("_d(" + expression + ")");
		}
		return value;
	}

	/**
	 * A module or connector command as the program dispatches it: Values pass as they are,
	 * Integers as numbers, anything else as text.
	 */
	public static Value call(String module, String method, Object... args) {
		Value[] values = new Value[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = args[i] instanceof Value ? (Value) args[i]
					: args[i] instanceof Integer ? new Value(((Integer) args[i]).intValue()) : new Value(args[i].toString());
		}
		ModuleCommand cmd = new ModuleCommand(module, method, values);
		if ("connector".equals(module)) {
			ConnectorController.execute(cmd, AppController.instance);
		} else {
			AppController.instance.findModule(module).dispatch(cmd, AppController.instance);
		}
		return cmd.result;
	}
}
