package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Slips of the first commit (#10), each shown through a script or a page of the running program. */
public class SlipsTest {
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
		app.scriptEngine.runScript("var said = ''; function errorCallback(name, value, flags) { said += flags + ':' + name + ';'; }");
	}

	/** Runs the script and gives what it wrote with _d, then what errorCallback was told. */
	private static String run(String script) throws Exception {
		byte[] out = app.scriptEngine.compile(new StringReader(script + "; _d(' / ' + said); said = '';"), "test", false);
		if (out == null) {
			out = app.scriptEngine.compile(new StringReader("_d('stopped / ' + said); said = '';"), "test", false);
		}
		return new String(out, "UTF-8");
	}

	@Test
	public void storedRecordsAreReadToTheirEnd() throws Exception {
		// getroot takes the first channel folder, so this one must be the only one
		app.storage.deleteDir("CH");
		app.storage.write("CH/slipschannel1/channel.desc", "name=Top\r\ntitle=News".getBytes("UTF-8"));
		ChannelManager.rootChannel = null;
		try {
			assertEquals("Top News / ", run("var root = channelmanager.getroot(); _d(root.name + ' ' + root.title)"));
		} finally {
			app.storage.deleteDir("CH/slipschannel1");
			ChannelManager.rootChannel = null;
		}

		// counts kept from an earlier day, with a blank line among them, go to the log on the next count
		app.storage.write("event_count", "20200101\nclicks=2\n\nviews=1\n".getBytes("UTF-8"));
		EventCounter.counts.clear();
		// the count runs on a thread of its own, outside the engine's lock, so that a read that never ends fails here only
		Thread count = new Thread() {
			public void run() {
				app.findModule("skbufstat").dispatch(new ModuleCommand("skbufstat", "countinc", new Value[] { new Value("slips") }), app);
			}
		};
		count.setDaemon(true);
		count.start();
		count.join(5000);
		assertFalse("the read of event_count does not end", count.isAlive());
		String log = new String(app.storage.readFile("event_log"), "UTF-8");
		app.storage.deleteFile("event_log");
		assertTrue(log, log.indexOf("<val date=\"20200101\" type=\"clicks\" total=\"2\" />") >= 0
				&& log.indexOf("<val date=\"20200101\" type=\"views\" total=\"1\" />") >= 0);
	}

	@Test
	public void sundayAndHsdpaAreNamedRight() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		System.setProperty("com.sonyericsson.net.rat", "HSDPA");
		try {
			// 2021-01-03 12:00 UTC, a Sunday
			assertEquals("Sunday Sun / ", run("_d(formatdate('EEEE EEE', 1609675200))"));
			assertEquals("5 / ", run("_d(device.getnetworktype())"));
		} finally {
			TimeZone.setDefault(zone);
			System.clearProperty("com.sonyericsson.net.rat");
		}
	}

	@Test
	public void contactsWithoutTheFilterFieldAreSkipped() throws Exception {
		File file = new File("target/slips-contacts.txt");
		FileOutputStream out = new FileOutputStream(file);
		// the phone matches Eva's address as a work one, but the client reads it as her home address
		out.write("N:Berg;Eva\nEMAIL;HOME;WORK:sales@acme\n\nN:Lund;Per\nEMAIL;WORK:sales.per@acme\n".getBytes("UTF-8"));
		out.close();
		System.setProperty("pim.contacts", file.getPath());
		assertEquals("1 Per / ", run("contactsmanager.init('sales', 'workemail'); var found = contactsmanager.retrievenext(5);"
				+ "_d(found.length + ' ' + found[0].name)"));
	}

	@Test
	public void openpageRunsTheHandlerForItsOutcome() throws Exception {
		String open = "_d(apploader.openpage('tel:123', \"said += 'ok;'\", \"said += 'failed;'\"))";
		assertEquals("true / ok;", run(open));
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							throw new ConnectionNotFoundException("no handler for " + args[0]);
						}
						return method.invoke(phone, args);
					}
				}));
		try {
			assertEquals("false / failed;", run(open));
		} finally {
			MIDletBridge.setMicroEmulator(phone);
		}
	}

	@Test
	public void autoscrollBringsANewlyFocusedChildIntoView() throws Exception {
		app.storage.write("T/slips-auto.skml", ("<Page name=\"auto\" autoscroll=\"true\"><Button name=\"a\" text=\"a\" onclick=\"ui.b.focus()\"/>"
				+ "<Button name=\"b\" text=\"b\" y=\"900\"/></Page>").getBytes("UTF-8"));
		app.scriptEngine.runScript("navigator.next('T/slips-auto.skml')");
		GameScreen screen = GameScreen.getInstance();
		ScrollContainer page = (ScrollContainer) screen.rootPanel;
		UiComponent b = screen.getScreen("ui.b");
		screen.keyPressed(-5);
		for (int i = 0; i < 100 && !(screen.getFocusedComponent() == b && page.isVisibleY(b)); i++) {
			Thread.sleep(20);
		}
		assertEquals("b", screen.getFocusedComponent().getName());
		assertTrue(page.isVisibleY(b));
	}
}
