/*
 * Exercises the phone modules through script calls made with TestApp.call: the contacts manager
 * reading a contacts text file, the application loader installing and running a suite written to
 * storage, the sms and mms connectors, and content-handler requests through the Registry. One
 * controller started for the class serves all tests, and helpers build suites, application
 * descriptors and list lookups. Work done on other threads is observed by polling: waitFor,
 * waitRead and the loops in the tests retry for about two seconds with 20 ms sleeps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.call;
import static unnamed.TestApp.run;
import static unnamed.TestApp.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sonyericsson.ams.ApplicationManager;

/** contactsmanager, apploader, the sms:// and mms:// connectors and content-handler requests. */
public class PhoneModulesTest {
	private static AppController app;
	/**
	 * Passed where a script would leave an argument out, such as a callback.
	 */
	private static final Value NONE = Value.UNDEFINED;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
	}

	/**
	 * Builds the property bag that apploader calls take to name an application: name, vendor and
	 * isMidlet set to true.
	 */
	private static Value app(String name, String vendor) {
		PropertyBag bag = new PropertyBag();
		bag.setProperty("name", new Value(name));
		bag.setProperty("vendor", new Value(vendor));
		bag.setProperty("isMidlet", Value.TRUE);
		return new Value(bag);
	}

	/** Writes dir/name.jad and dir/name.jar (holding icon.png) to the file system; returns the JAD path. */
	private static String suite(String name, String jadLines, byte[] icon) throws Exception {
		// The jar holds a manifest and one entry, icon.png, whose bytes let a test compare the
		// icon copied out later.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		JarOutputStream jar = new JarOutputStream(bytes, manifest);
		jar.putNextEntry(new ZipEntry("icon.png"));
		jar.write(icon);
		jar.close();
		app.storage.write("apps/" + name + ".jar", bytes.toByteArray(), true);
		// The JAD lines give the name, a vendor and a jar URL relative to the JAD, then the
		// caller's extra lines, each of which must end with a newline.
		String jad = "MIDlet-Name: " + name + "\nMIDlet-Vendor: Acme\nMIDlet-Jar-URL: " + name + ".jar\n" + jadLines;
		app.storage.write("apps/" + name + ".jad", jad.getBytes(), true);
		return "apps/" + name + ".jad";
	}

	private static Node named(Value list, String name) {
		// A script list's length is its intValue and its elements are read by index; returns null
		// when no node has the name.
		for (int i = 0; i < list.intValue; i++) {
			Node node = (Node) list.getElement(new Value(i)).objectValue;
			if (name.equals(node.getName())) {
				return node;
			}
		}
		return null;
	}

	private static String waitRead(String handle, String expected) throws InterruptedException {
		String text = null;
		// Reads up to 100 times, 20 ms apart, and returns the last text read, so a failed
		// assertion shows it.
		for (int i = 0; i < 100 && !expected.equals(text); i++) {
			Thread.sleep(20);
			text = call("connector", "read", handle).toString();
		}
		return text;
	}

	@Test
	public void contactsMatchingAFilterComeInPortions() throws Exception {
		File file = new File("target/contacts.txt");
		FileOutputStream out = new FileOutputStream(file);
		// Records are separated by blank lines. In the first, the N line holds the family name,
		// the given name, an empty part and the title, which the assertions read back as name and
		// title.
		out.write(("N:Smith;John;;Dr;\nTEL;WORK:+4611\nTEL;MOBILE:+4670\nEMAIL;HOME:john@home\n\n"
				+ "N:Smythe;Anna\n\nN:asmus;Per\n\nN:Berg;Eva\nORG:Acme\n").getBytes("UTF-8"));
		out.close();
		// Points the contacts manager at the file just written.
		System.setProperty("pim.contacts", file.getPath());

		// retrievenext hands out the matches in portions of at most the given count and returns an
		// empty list once all have been given: here one match, then the rest, then 0.
		call("contactsmanager", "init", "Sm");
		Value first = call("contactsmanager", "retrievenext", "1");
		assertEquals(1, first.intValue);
		Node smith = (Node) first.getElement(new Value(0)).objectValue;
		assertEquals("John", smith.getProperty("name").toString());
		assertEquals("Dr", smith.getProperty("title").toString());
		assertEquals("+4611", smith.getProperty("workphone").toString());
		assertEquals("+4670", smith.getProperty("mobilephone").toString());
		assertEquals("john@home", smith.getProperty("homeemail").toString());
		assertEquals("Smythe", named(call("contactsmanager", "retrievenext", "5"), "Anna").getProperty("familyname").toString());
		assertEquals(0, call("contactsmanager", "retrievenext", "5").intValue);

		// The second argument names the field to search, here organization; init with no filter
		// lists all four records, and Zz matches none.
		call("contactsmanager", "init", "Acme", "organization");
		assertEquals("Eva", ((Node) call("contactsmanager", "retrievenext", "5").getElement(new Value(0)).objectValue).getName());
		call("contactsmanager", "init");
		assertEquals(4, call("contactsmanager", "retrievenext", "9").intValue);
		call("contactsmanager", "init", "Zz");
		assertEquals(0, call("contactsmanager", "retrievenext", "9").intValue);
	}

	@Test
	public void selectContactAsksThePhonebook() throws Exception {
		// The suite registers test.Phonebook as the handler for the searchoptions: URL that
		// selectcontact invokes.
		String jad = suite("Phonebook", "MIDlet-1: Phonebook, , test.Phonebook\nMicroEdition-Handler-1: test.Phonebook, , searchoptions:\n", new byte[1]);
		ApplicationManager.getApplicationManager().installApplication(app.storage.resolve(jad), null, true);
		app.scriptEngine.runScript("var picked = ''; function onPick(entry) { picked += entry + ','; }");
		ContentHandlerServer phonebook = Registry.getServer("test.Phonebook");
		call("contactsmanager", "selectcontact", "onPick");
		Invocation request = phonebook.getRequest(false);
		assertEquals("searchoptions:", request.getURL());
		// The tel URI after accept_event is what the callback receives as entry; a cancelled
		// request calls it with null instead.
		request.setArgs(new String[] { "accept_event", "tel:+4611" });
		phonebook.finish(request, Invocation.OK);
		waitFor("picked", "tel");
		call("contactsmanager", "selectcontact", "onPick");
		phonebook.finish(phonebook.getRequest(false), Invocation.CANCELLED);
		assertEquals("tel:+4611,null,", waitFor("picked", "null"));
	}

	@Test
	public void applicationsInstallRunOpenDocumentsAndUninstall() throws Exception {
		byte[] icon = { 1, 2, 3 };
		// The suite declares its icon and a handler for text/x-demo content and .demo files.
		String jad = suite("Demo", "MIDlet-1: Demo, /icon.png, demo.Main\nMIDlet-Icon: /icon.png\n"
				+ "MicroEdition-Handler-1: demo.Viewer, text/x-demo, .demo\n", icon);
		run("var progress = ''; function onApp(status, done) { progress += status + ':' + done + ' '; }");
		call("apploader", "installapplication", jad, "onApp");
		// Progress arrives as status:done pairs, and exactly the pairs 0:0 and 2:100 are expected.
		assertEquals("0:0 2:100 ", waitFor("progress", "2:100"));
		assertEquals(1023, call("apploader", "capabilities").toInt());
		Value demo = app("Demo", "Acme");
		assertSame(Value.TRUE, call("apploader", "applicationexists", demo));
		Node listed = named(call("apploader", "listapplications"), "Demo");
		assertEquals("demo.Main", listed.getProperty("classname").toString());
		// The icon is copied out of the jar to a file named from the application name followed by
		// the vendor.
		assertEquals("/CA/var/tmpicns/DemoAcme.png", listed.getProperty("icon").toString());
		assertArrayEquals(icon, app.storage.readFile("CA/var/tmpicns/DemoAcme.png"));

		Value entry = new Value(listed);
		assertSame(Value.TRUE, call("apploader", "launchapplication", entry));
		assertSame(Value.TRUE, call("apploader", "isrunning", entry));
		assertSame(Value.TRUE, call("apploader", "closeapplication", entry));
		assertSame(Value.FALSE, call("apploader", "isrunning", entry));

		assertSame(Value.TRUE, call("apploader", "launchbymimetype", "text/x-demo"));
		assertSame(Value.TRUE, call("apploader", "opendocument", "file:///c/a.demo"));
		ContentHandlerServer viewer = Registry.getServer("demo.Viewer");
		// The first request on the viewer comes from launchbymimetype and has no URL; the second
		// comes from opendocument.
		assertNull(viewer.getRequest(false).getURL());
		assertEquals("file:///c/a.demo", viewer.getRequest(false).getURL());

		// Uninstalling finishes in the background, so the loop waits up to two seconds for the
		// application to disappear.
		call("apploader", "uninstallapplication", NONE, entry);
		for (int i = 0; i < 100 && call("apploader", "applicationexists", demo).toBoolean(); i++) {
			Thread.sleep(20);
		}
		assertSame(Value.FALSE, call("apploader", "applicationexists", demo));
	}

	@Test
	public void anApplicationOrHandlerThatIsNotThereFails() {
		Value ghost = app("Ghost", "Nobody");
		assertSame(Value.FALSE, call("apploader", "applicationexists", ghost));
		assertSame(Value.FALSE, call("apploader", "isrunning", ghost));
		assertSame(Value.FALSE, call("apploader", "launchapplication", ghost));
		assertSame(Value.FALSE, call("apploader", "closeapplication", ghost));
		assertSame(Value.FALSE, call("apploader", "launchbymimetype", "text/x-none"));
		assertSame(Value.FALSE, call("apploader", "opendocument", "file:///c/a.none"));
	}

	@Test
	public void smsAndMmsReachTheListenerOnTheirPort() throws Exception {
		// open returns a handle as a string; listen with no callback leaves incoming messages to
		// be fetched with read.
		String in = call("connector", "open", "sms://:5001").toString();
		call("connector", "listen", in, NONE);
		// Sends from outside the script to port 5001, the port the script listens on.
		MessageConnection phone = (MessageConnection) Connector.open("sms://+15550199:5001");
		BinaryMessage binary = (BinaryMessage) phone.newMessage(MessageConnection.BINARY_MESSAGE);
		binary.setPayloadData("bin".getBytes());
		phone.send(binary);
		phone.close();
		assertEquals("bin", waitRead(in, "bin"));
		call("connector", "close", in);

		final Message[] got = new Message[1];
		MessageConnection mms = (MessageConnection) Connector.open("mms://:demo.app");
		mms.setMessageListener(new MessageListener() {
			public void notifyIncomingMessage(MessageConnection conn) {
				try {
					// receive runs inside the notification and stores the message for the polling
					// loop below.
					got[0] = conn.receive();
				} catch (Exception e) {
				}
			}
		});
		app.storage.write("pics/a.png", new byte[] { 7, 8 });
		String out = call("connector", "open", "mms://+15550100:demo.app").toString();
		String msg = call("connector", "createmessage").toString();
		call("connector", "setproperty", msg, "body", "see");
		call("connector", "setproperty", msg, "subject", "pic");
		// The message carries a body, a subject and one file part with content id a and type
		// image/png.
		call("connector", "addfile", msg, "pics/a.png", "a", "image/png");
		call("connector", "sendmessage", out, msg, NONE);
		for (int i = 0; i < 100 && got[0] == null; i++) {
			Thread.sleep(20);
		}
		mms.close();
		MultipartMessage mm = (MultipartMessage) got[0];
		assertEquals("pic", mm.getSubject());
		MessagePart[] parts = mm.getMessageParts();
		// Parts arrive with the body text first and the attached file second.
		assertEquals("see", new String(parts[0].getContent(), "UTF-8"));
		assertEquals("image/png", parts[1].getMIMEType());
		assertEquals("a", parts[1].getContentID());
		assertArrayEquals(new byte[] { 7, 8 }, parts[1].getContent());
	}

	@Test
	public void anSmsForAPortNobodyListensOnIsKeptUntilThePortIsOpened() throws Exception {
		app.scriptEngine.runScript("var codes = ''; function sent(code, a, b, handle) { codes += code + ','; }");
		String out = call("connector", "open", "sms://+15550100:5002").toString();
		String msg = call("connector", "createmessage").toString();
		call("connector", "setproperty", msg, "text", "kept");
		// Nobody listens on port 5002 yet; the send reports codes to sent, and the loop waits for
		// 101 to show up.
		call("connector", "sendmessage", out, msg, "sent");
		String codes = "";
		for (int i = 0; i < 100 && codes.indexOf("101,") < 0; i++) {
			Thread.sleep(20);
			codes = run("_d(codes)");
		}
		// indexOf must be above 0, so 101 has to follow at least one earlier code.
		assertTrue(codes, codes.indexOf("101,") > 0);
		String in = call("connector", "open", "sms://:5002").toString();
		call("connector", "listen", in, NONE);
		// Opening and listening on the port afterwards delivers the message kept from before.
		assertEquals("kept", waitRead(in, "kept"));
		call("connector", "close", in);
	}

	@Test
	public void contentHandlerRequestsAreAnswered() throws Exception {
		app.storage.write("T/asked.skml", "<Page name=\"asked\"/>".getBytes());
		Registry caller = Registry.getRegistry("test.Caller");
		Invocation start = new Invocation();
		start.setURL("sk://T/asked.skml");
		// Under the content handler API, false from invoke means the caller need not exit before
		// the request is handled.
		assertFalse(caller.invoke(start));
		Invocation answer = null;
		for (int i = 0; i < 100 && answer == null; i++) {
			Thread.sleep(20);
			answer = caller.getResponse(false);
		}
		// The response is the same Invocation object, with status OK, and the page it named is now
		// shown.
		assertSame(start, answer);
		assertEquals(Invocation.OK, answer.getStatus());
		assertEquals("asked", GameScreen.getInstance().rootPanel.getName());
	}
}
