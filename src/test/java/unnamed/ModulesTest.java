/*
 * Drives each script module (device, channelmanager, qatest, log, skbufstat, connector) through
 * TestApp.run in one program started once for the class, and checks what scripts print with _d,
 * what lands in storage, and what local HTTP and socket servers receive. Scripts share two
 * globals: errors, filled by errorCallback, and said, filled by note with every phase except 102.
 * Tests reset said, then poll it with waitFor, because connector callbacks arrive on other
 * threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.run;
import static unnamed.TestApp.waitFor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Every module and connector, called by scripts the engine runs in the started program. */
public class ModulesTest {
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
		// Waits up to about five seconds (100 tries of 50 ms) until the first page has rendered
		// and loaded and the log buffer exists, so later scripts do not race start-up.
		for (int i = 0; i < 100 && (AppController.rendering || AppController.loadingPage || app.logBuffer == null); i++) {
			Thread.sleep(50);
		}
		run("var errors = ''; function errorCallback(name, value, flags) { errors += name + '|' + value + ';'; }"
				+ "var said = ''; function note(p, a, b, h) { if (p != 102) said += p + ' '; }");
	}

	/** What the calls give, each after prefix, separated by spaces. */
	private static String values(String prefix, String... calls) throws Exception {
		// Prefixes each call and joins them with spaces; for example prefix device. and calls a(),
		// b() give the script _d(device.a() + ' ' + device.b());.
		return run("_d(" + prefix + String.join(" + ' ' + " + prefix, calls) + ");");
	}

	private static String stored(String path) {
		byte[] data = app.storage.readFile(path);
		// A missing file reads as an empty string, so contains checks fail instead of throwing.
		return data == null ? "" : new String(data);
	}

	@Test
	public void deviceCommands() throws Exception {
		// Name and value pairs the device module reads; the finally block clears them so other
		// tests see the defaults.
		String[] props = { "microedition.locale", "sv-SE", "com.sonyericsson.net.mnc", "01", "com.sonyericsson.net.mcc", "240",
				"com.sonyericsson.net.rat", "EDGE", "com.sonyericsson.net.isonhomeplmn", "false" };
		for (int i = 0; i < props.length; i += 2) {
			System.setProperty(props[i], props[i + 1]);
		}
		final String[] asked = new String[1];
		// Keeps the text of the last message the emulator shows, which dialnumber produces on
		// another thread.
		Message.addListener((level, title, text, e) -> asked[0] = text);
		try {
			run("device.setappproperty('modtest', 'v');");
			// The expected words follow the calls in order; for example the locale sv-SE gives
			// language sv and country SE.
			assertEquals("/sync dflt v sv SE sv-SE 0 01 3 240 -1 -1 MIDP false true false 4.1.1 null null", values("device.",
					"getappproperty('SKServlet')", "getappproperty('none', 'dflt')", "getappproperty('modtest')", "getlanguagecode()",
					"getcountrycode()", "getsystemproperty('microedition.locale')", "getindicatorstate()", "getnetworkid()", "getnetworktype()",
					"getmcc()", "getsignalstrength()", "getbatterystatus()", "getdeviceplatform()", "isflightmode()", "isroaming()",
					"issilentmode()", "getbuildversion()", "getimei()", "getoperatorcode()"));
			assertEquals("true true", run("_d((device.getdiskfreespace('c') > 0) + ' ' + (device.gettimemillis() < 1000));"));
			// gettime is in seconds; the delta of 2 allows for the time the script takes.
			assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(run("_d(device.gettime())")), 2);

			run("device.sendtobackground();");
			assertFalse(app.displayEnabled);
			assertEquals("true", run("device.bringtoforeground(); _d(device.isinforeground());"));
			assertTrue(app.displayEnabled);

			assertEquals("true", run("_d(device.dialnumber('5550100'));"));
			// Polls for up to about two seconds for the dial message.
			for (int i = 0; i < 100 && asked[0] == null; i++) {
				Thread.sleep(20);
			}
			assertTrue(asked[0], asked[0].endsWith("tel:5550100"));
		} finally {
			for (int i = 0; i < props.length; i += 2) {
				System.clearProperty(props[i]);
			}
		}
	}

	@Test
	public void channelTreeFromItsDescriptors() throws Exception {
		app.storage.write("CH/channelroot/channel.desc", "children=news\n".getBytes());
		app.storage.write("CH/channelroot/news/channel.desc", "id=7\n".getBytes());
		// The two descriptors make a root whose one child, news, has id 7; after add, join and
		// rollback the script prints size 1, that id, the tree's XML, commit's result false and
		// listfailures null.
		assertEquals("1 7 <object children=\"news\"><object id=\"7\"/></object> false null", run("var root = channelmanager.getroot();"
				+ "root.add(root.item(0)); root.item(0).join(); channelmanager.rollback(); _d(root.size() + ' ' + root.item(0).id + ' '"
				+ "+ root.getXML() + ' ' + channelmanager.commit() + ' ' + channelmanager.listfailures());"));
	}

	/** Captures the screen until two captures a while apart match; keeps the hash under key. */
	private static void settle(String key) throws Exception {
		// Up to 50 rounds: a fresh capture is compared with the hash under key; while they differ
		// the hash is stored again and the loop waits 150 ms, so it ends once two captures match.
		for (int i = 0; i < 50 && !"true".equals(run("qatest.screencapture(); _d(qatest.comparehash('" + key + "'));")); i++) {
			run("qatest.screencapture(); qatest.calculatehash('" + key + "');");
			Thread.sleep(150);
		}
	}

	@Test
	public void screenHashesAndBitmaps() throws Exception {
		// QATest is read only at start-up (the JAD has none): set what it fills; GameScreen then
		// makes its offscreen buffer when it is shown again.
		app.qaTest = true;
		try {
			// Showing another screen and then bringing the program back shows GameScreen again, so
			// it builds its buffer now that qaTest is set.
			Display.getDisplay(app.midlet).setCurrent(new Form("away"));
			run("device.bringtoforeground();");
			for (int i = 0; i < 100 && GameScreen.getInstance().buffer == null; i++) {
				Thread.sleep(20);
			}
			app.storage.write("qa/page.skml", ("<Page name=\"qa\"><Rectangle name=\"r\" w=\"40\" h=\"40\" fillcolor=\"##FF0000\"/>"
					+ "<Button name=\"b\" text=\"B\" onclick=\"said += 'enter';\"/></Page>").getBytes());
			run("navigator.next('qa/page.skml');");
			run("qatest.open('qa');");
			settle("red");
			// fillcolor 255 is blue, which the pixel check at (20, 20) later reads as 0x0000FF.
			run("ui.qa.r.fillcolor = 255;");
			settle("blue");
			// After reopening, a fresh capture must match the blue hash and not the red one.
			assertEquals("true false", run("qatest.close(); qatest.open('qa'); qatest.screencapture(); _d(qatest.comparehash('blue') + ' ' + qatest.comparehash('red'));"));

			run("qatest.exportasbmp('shot.bmp');");
			int size = app.storage.readFile("qa/shot.bmp").length;
			run("qatest.saveimage('shot.bmp');");
			byte[] shot = app.storage.readFile("qa/shot.bmp");
			// saveimage must write a file of the same size as exportasbmp.
			assertEquals(size, shot.length);
			java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(shot).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// In the little-endian BMP header the int at offset 2 is the file size and the int at
			// 34 the pixel data size, which is the file length minus the 54 header bytes.
			assertEquals(shot.length + " " + (shot.length - 54), header.getInt(2) + " " + header.getInt(34));
			assertEquals(0x0000FF, ImageIO.read(new ByteArrayInputStream(shot)).getRGB(20, 20) & 0xFFFFFF);

			// said is cleared so only the button's onclick, reached by moving down and pressing
			// enter, can fill it.
			run("said = ''; qatest.move('down'); qatest.move('enter');");
			assertEquals("enter", waitFor("said", "enter"));
		} finally {
			app.qaTest = false;
		}
	}

	@Test
	public void logAndCountsAreKeptInStorage() throws Exception {
		// log.write returns a time in seconds, checked within two seconds of now.
		String time = run("_d(log.write(5, 'opened') + ' ' + log.write('6', 'typed', '2'));");
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(time.substring(0, time.indexOf(' '))), 2);
		// Each stored line ends with type, count and text; the count is 1 when not given, 2 when
		// passed.
		assertTrue(stored("events_log").contains(",5,1,opened\n"));
		assertTrue(stored("events_log").contains(",6,2,typed\n"));

		// With a write cache of 3, the increments 1 and 4 stay in memory, so nothing is stored
		// yet.
		run("skbufstat.flush(); skbufstat.setwritecachesize(3); skbufstat.countinc('modtest'); skbufstat.countinc('modtest', 4);");
		assertFalse(stored("event_count").contains("modtest="));
		// The third call reaches the cache size and stores the total 1 + 4 + 1 = 6.
		run("skbufstat.countinc('modtest');");
		assertTrue(stored("event_count").contains("\nmodtest=6\n"));
		// Adding 2 and flushing stores 8; the cache size is then set to 5.
		run("skbufstat.countinc('modtest', 2); skbufstat.flush(); skbufstat.setwritecachesize(5);");
		assertTrue(stored("event_count").contains("\nmodtest=8\n"));
	}

	/** Answers with the method, Content-Type, X-Test header and body of the request. */
	private static void echo(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int c; (c = exchange.getRequestBody().read()) != -1;) {
			body.write(c);
		}
		// A missing header prints as null, as in the expected strings below.
		byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ exchange.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes();
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Sends message m over a new connection c to url after setup: the phases reported, then what c reads. */
	private static String send(String url, String setup) throws Exception {
		// c and m are script globals so setup can set properties on either; note reports the
		// phases.
		run("said = ''; var c = connector.open(" + url + "); var m = connector.createmessage(); " + setup + " connector.sendmessage(c, m, 'note');");
		// Waits until said holds 103, then appends what the connection reads.
		return waitFor("said", "103") + run("_d(connector.read(c));");
	}

	@Test
	public void httpConnectorsWithTheirOptions() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ModulesTest::echo);
		server.start();
		// Binding and then closing a socket leaves a port nobody listens on, used for the failing
		// https URL.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		run("var http = 'http://localhost:" + server.getAddress().getPort() + "/'; var https = 'https://localhost:" + closed.getLocalPort() + "/';");
		try {
			// A plain GET carries the X-Test property set on the message and no Content-Type.
			assertEquals("301 303 103 GET null hi ", send("http", "connector.setproperty(m, 'X-Test', 'hi');"));
			// https goes the same way; with nobody on the port the callback hears of the failure
			run("said = ''; connector.sendmessage(connector.open(https), connector.createmessage(), 'note');");
			// With nobody on the port, the phases after 301 are 500, 511 and 500.
			assertEquals("301 500 511 500 ", waitFor("said", "511 500 "));
			// With method POST and POST_BODY the body goes as application/octet-stream and more
			// phases are reported; the answer is also written to OUTPUT_FILE, checked next.
			assertEquals("301 303 100 101 104 105 103 POST application/octet-stream null text", send("http", "connector.setproperty(c, 'method', 'POST');"
					+ "connector.setproperty(c, 'POST_BODY', 'text'); connector.setproperty(c, 'OUTPUT_FILE', 'net/answer.txt');"));
			assertEquals("POST application/octet-stream null text", stored("net/answer.txt"));

			// the answer goes piece by piece to OUTPUT_FILE, on the file system as the upload comes from there
			app.storage.write("net/up.txt", "UP".getBytes(), true);
			String answer = send("http", "connector.addfile(m, 'net/up.txt', 'doc', 'text/x-up'); connector.setproperty(c, 'BYPASS_HEAP', 'true');"
					+ "connector.setproperty(c, 'FORCE_FILE', 'true'); connector.setproperty(c, 'OUTPUT_FILE', 'net/piece.txt');");
			// addfile turns the request into multipart/form-data whose part names the field, the
			// file and its type, followed by the file's content.
			assertTrue(answer, answer.startsWith("301 303 100 100 101 103 POST multipart/form-data")
					&& answer.contains("name=\"doc\"; filename=\"net/up.txt\"\r\nContent-Type: text/x-up\r\n\r\nUP\r\n"));
			// With FORCE_FILE the answer file exists on the file system and not in the default
			// store.
			assertTrue(app.storage.exists("net/piece.txt", true));
			assertFalse(app.storage.exists("net/piece.txt"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusedGetClosesItsConnection() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			run("said = ''; connector.sendmessage(connector.open('http://localhost:" + server.getLocalPort() + "/gone'), connector.createmessage(), 'note');");
			// Accepts the one connection and reads the request up to the blank line that ends its
			// headers, with a five-second timeout.
			Socket socket = server.accept();
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			String request = "";
			for (int c; !request.endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
				request += (char) c;
			}
			// Answers 404 with a four-byte body.
			socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\ngone".getBytes());
			// A refused GET reports 301 and then 511 500 twice.
			assertEquals("301 511 500 511 500 ", waitFor("said", "511 500 511 500 "));
			// the program hangs up, so the stream ends
			assertEquals(-1, in.read());
		} finally {
			server.close();
		}
	}

	@Test
	public void smsCallsTheScriptBack() throws Exception {
		// got sets inbox only on phase 103, reading the message and its from property through the
		// handle it is given.
		run("var inbox; function got(p, a, b, h) { if (p == 103) { inbox = connector.read(h) + ' from ' + connector.getproperty(h, 'from'); } }"
				+ "var i = connector.open('sms://:5021'); connector.listen(i, 'got'); var m = connector.createmessage(); connector.setproperty(m, 'text', 'hey');"
				+ "connector.sendmessage(connector.open('sms://+15550100:5021'), m, 'got');");
		assertEquals("hey from sms://localhost", waitFor("inbox", "hey"));
		run("connector.close(i);");
	}

	@Test
	public void wrongCallsAreReported() throws Exception {
		// Using the handle after close prints 507.
		assertEquals("507", run("var h = connector.open('" + app.appDirectory + "net/f.txt'); connector.close(h); _d(connector.read(h)); _d(connector.write(h, 'x'));"));
		// One call with too few parameters, one unknown command, and one handle that does not fit
		// the command.
		String[] wrong = { "device.fileexists()", "connector.nosuch(h)", "connector.getproperty(h, 'k')" };
		run("errors = '';");
		for (int i = 0; i < wrong.length; i++) {
			run(wrong[i] + ";");
		}
		// Each error arrives as name|value; for the connector errors the value is empty.
		assertEquals("Error: wrong number of parameters in fileexists|device.fileexists;"
				+ "Invalid/unknown connector command: nosuch|;Invalid connector/message handle for connector operation getproperty|;", run("_d(errors);"));
	}
}
