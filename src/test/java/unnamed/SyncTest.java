/*
 * Runs content syncs against a content server on a free local port, serving files from a temporary
 * folder under target. It checks what lands in the program's storage and what the server receives.
 * One program and one server are shared by all tests: put writes server files, stored reads the
 * program's copy, and received reads what was uploaded. A sync starts as the program starts it,
 * with success and failure continuations, and Progress records the reported states. In these
 * tests, 4 is the last state of a success and 7 the last state of a failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.call;
import static unnamed.TestApp.run;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Content sync against the stand-in server on a free local port.
 */
public class SyncTest {
	private static AppController app;
	private static ContentServer server;
	private static File folder;

	/** Records the last progress state and bytes; stops the sync when it reaches stopAt. */
	static class Progress implements Callback {
		/**
		 * last is the latest state seen, -1 until the first report; stopAt stays -1 unless a test
		 * sets it, and no state reported here matches -1.
		 */
		int last = -1, stopAt = -1, read, total;
		boolean updating;

		public boolean updateProgress(int state, int files, int read, int total) {
			last = state;
			this.read = read;
			this.total = total;
			if (state == 2) {
				// Sampled while state 2 is reported, to show the sync counts as updating at that
				// point.
				updating = call("sync", "isupdating").toBoolean();
			}
			if (state == stopAt) {
				call("sync", "stopsync");
			}
			// Always returns true; a test stops a sync only through stopsync.
			return true;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		app = TestApp.start();
		// Waits up to 5 s for the program's log buffer to exist before the server is started.
		for (int i = 0; i < 100 && app.logBuffer == null; i++) {
			Thread.sleep(50);
		}
		folder = Files.createTempDirectory(new File("target").toPath(), "contentserver").toFile();
		// Port 0 lets the system pick a free port, which pointAt then stores as the SKServer
		// setting the sync connects to.
		server = ContentServer.start(folder, 0);
		pointAt(server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void pointAt(int port) {
		app.saveBytes("SKServer", ("http://localhost:" + port).getBytes());
	}

	private static void put(String path, String text) throws Exception {
		File f = new File(folder, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static String stored(String path) {
		byte[] data = app.storage.readFile(path);
		return data == null ? null : new String(data);
	}

	private static String received(String name) throws Exception {
		File f = new File(folder, name);
		// A missing upload reads as an empty string, so contains checks simply fail until the file
		// arrives.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/**
	 * Runs a sync as the program does, with startSync's continuations, until one of them has run;
	 * returns whether it succeeded.
	 */
	private static boolean sync(ModuleCommand cmd, Progress progress) throws Exception {
		cmd.callback = progress;
		// The return below counts a result on prev as success and a result on next as failure.
		// Both are iscontentready commands, so whichever runs leaves UNDEFINED.
		cmd.prev = new ModuleCommand("sync", "iscontentready", new Value[0]);
		cmd.next = new ModuleCommand("sync", "iscontentready", new Value[0]);
		// Commands named contentserver go through the program's request handler; all others are
		// dispatched to the module of that name.
		if (cmd.name.equals("contentserver")) {
			app.handleRequest(cmd);
		} else {
			app.findModule(cmd.name).dispatch(cmd, app);
		}
		// Polls up to 200 times 50 ms, 10 s, until either continuation has a result.
		for (int i = 0; i < 200 && cmd.prev.result == Value.UNDEFINED && cmd.next.result == Value.UNDEFINED; i++) {
			Thread.sleep(50);
		}
		assertTrue("no continuation ran", cmd.prev.result != Value.UNDEFINED || cmd.next.result != Value.UNDEFINED);
		return cmd.prev.result != Value.UNDEFINED;
	}

	private static boolean dosync(Progress progress) throws Exception {
		return sync(new ModuleCommand("sync", "dosync", new Value[0]), progress);
	}

	private static void waitFor(String name, String text) throws Exception {
		// Gives up after 10 s without failing, leaving the assertions that follow to report a file
		// that never arrived.
		for (int i = 0; i < 200 && !received(name).contains(text); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void changedFileLandsAfterSyncAndUpdate() throws Exception {
		put("content/CA/news.txt", "v1");
		Progress progress = new Progress();
		assertTrue(dosync(progress));
		assertEquals("v1", stored("CA/news.txt"));
		// State 4 is the end of a whole sync, and read equal to total shows that every byte was
		// reported.
		assertEquals(4, progress.last);
		assertEquals(progress.total, progress.read);
		assertTrue(progress.updating);
		// isupdating was true during state 2 but is false once the sync has ended.
		assertFalse(call("sync", "isupdating").toBoolean());

		put("content/CA/news.txt", "v2");
		// The second sync is started through doupdate, with no arguments, and fetches the changed
		// file.
		assertTrue(sync(new ModuleCommand("contentserver", "doupdate", null), new Progress()));
		assertEquals("v2", stored("CA/news.txt"));
	}

	@Test
	public void grabpackageInstallsItsFiles() throws Exception {
		put("pkg/one/CA/pkg/a.txt", "A");
		put("pkg/one/CA/pkg/b/c.txt", "C");
		// The package URL is the pkg/one folder on the server, and its files land under the same
		// relative paths, CA/pkg/....
		call("sync", "grabpackage", "http://localhost:" + server.port() + "/pkg/one");
		// The deepest file is polled for, and both files are checked once it exists.
		for (int i = 0; i < 200 && stored("CA/pkg/b/c.txt") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("A", stored("CA/pkg/a.txt"));
		assertEquals("C", stored("CA/pkg/b/c.txt"));
	}

	@Test
	public void itemsCommitAndLogsAreSentAndCleared() throws Exception {
		// A root channel with the children news and sport, ids 7 and 9, which the join and leave
		// below turn into items.
		app.storage.write("CH/channelroot/channel.desc", "title=Home\nchildren=news,sport\n".getBytes());
		app.storage.write("CH/channelroot/news/channel.desc", "id=7\n".getBytes());
		app.storage.write("CH/channelroot/sport/channel.desc", "id=9\n".getBytes());
		call("sync", "additem", "application=test&n=1", 2);
		call("log", "write", 5, "opened news");
		// commit answers true at once and reports its states to the committed function, while the
		// uploads are checked by polling the server's files.
		assertEquals("true", run("var root = channelmanager.getroot(); root.item(0).join(); root.item(1).leave();"
				+ "var states = ''; function committed(state, files, read, total) { states += state + ','; } _d(channelmanager.commit('committed'));"));
		waitFor("events_log", "opened news");
		waitFor("items.txt", "channelId=9");
		assertTrue(received("items.txt").contains("application=test&n=1\n"));
		assertTrue(received("items.txt").contains("application=channelManager&channelId=7&activity=join\n"));
		assertTrue(received("items.txt").contains("application=channelManager&channelId=9&activity=leave\n"));
		String states = TestApp.waitFor("states", "4,");
		// The states reported to the script run from 0 to 4.
		assertTrue(states, states.startsWith("0,") && states.endsWith("4,"));
		assertTrue(received("events_log").contains(",5,1,opened news\n"));
		// The sent log is expected to leave storage, and is polled for up to 5 s.
		for (int i = 0; i < 100 && app.storage.exists("events_log"); i++) {
			Thread.sleep(50);
		}
		assertFalse(app.storage.exists("events_log"));
	}

	@Test
	public void copyfilesCopiesStagedFiles() throws Exception {
		java.lang.reflect.Field later = AppController.class.getField("copyFilesLater");
		later.setAccessible(true);
		// With copyFilesLater set, a successful sync keeps new files aside: the file is absent,
		// iscontentready is true, and copyfiles stores the file and clears that flag.
		later.setBoolean(app, true);
		try {
			put("content/CA/later.txt", "L");
			assertTrue(dosync(new Progress()));
			assertNull(stored("CA/later.txt"));
			assertTrue(call("sync", "iscontentready").toBoolean());
			call("sync", "copyfiles");
			assertEquals("L", stored("CA/later.txt"));
			assertFalse(call("sync", "iscontentready").toBoolean());
		} finally {
			later.setBoolean(app, false);
		}
	}

	@Test
	public void failedSyncsKeepContentAndItems() throws Exception {
		app.storage.write("CA/kept.txt", "old".getBytes());
		put("content/CA/kept.txt", "new");
		call("sync", "additem", "retry=1", 0);
		// Binding port 0 and closing the socket at once yields a loopback port that was just
		// freed, so the first sync finds no server to connect to.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// This server answers 200 with HTML instead of a sync reply, so the second sync fails on
		// the reply.
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/", ex -> {
			byte[] body = "<html>not a reply</html>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bad.start();
		try {
			for (int port : new int[] { closed.getLocalPort(), bad.getAddress().getPort() }) {
				pointAt(port);
				Progress progress = new Progress();
				assertFalse(dosync(progress));
				// Both failures end in state 7 and leave the stored old content in place.
				assertEquals(7, progress.last);
				assertEquals("old", stored("CA/kept.txt"));
			}
		} finally {
			bad.stop(0);
			pointAt(server.port());
		}
		// The item queued before the failures was not sent by them, but is sent by the next
		// successful sync.
		assertFalse(received("items.txt").contains("retry=1"));
		assertTrue(dosync(new Progress()));
		assertTrue(received("items.txt").contains("retry=1\n"));
	}

	@Test
	public void stopsyncStopsARunningSync() throws Exception {
		put("content/CA/stopped.txt", "S");
		Progress progress = new Progress();
		// stopsync is called from the progress callback when state 1 is reported, so no file is
		// stored and the sync no longer counts as updating.
		progress.stopAt = 1;
		assertFalse(dosync(progress));
		assertNull(stored("CA/stopped.txt"));
		assertFalse(call("sync", "isupdating").toBoolean());
	}

	@Test
	public void aScriptSendsItemsAndSeesThePageTheSyncBrought() throws Exception {
		app.storage.write("T/synced.skml", "<Page name=\"v1\"/>".getBytes());
		put("content/T/synced.skml", "<Page name=\"v2\"/>");
		app.scriptEngine.runScript("navigator.next('T/synced.skml')");
		// sync.send takes the name of the script function that receives the states.
		app.scriptEngine.runScript("var states = ''; function synced(state, files, read, total) { states += state + ','; }"
				+ "sync.additem('from=script', 1); sync.send('synced')");
		waitFor("items.txt", "from=script");
		String states = TestApp.waitFor("states", "4,");
		assertTrue(states, states.startsWith("0,") && states.endsWith("4,"));
		// After the sync has stored v2, refreshing the current page shows the synced version.
		app.scriptEngine.runScript("navigator.refresh()");
		assertEquals("v2", GameScreen.getInstance().rootPanel.getName());
	}

	@Test
	public void thePeriodicUpdateSyncsUnlessRoamingForbidsIt() throws Exception {
		java.lang.reflect.Field roaming = AppController.class.getField("updateWhileRoaming");
		roaming.setAccessible(true);
		// every ten minutes, so that the next update comes after the tests
		java.lang.reflect.Field time = AppController.class.getField("updateTime");
		time.setAccessible(true);
		time.setLong(app, 600000);
		put("content/CA/periodic.txt", "P");
		// The network property set to false marks the phone as away from its home network, and
		// with updateWhileRoaming off the scheduled update brings no file within 300 ms.
		System.setProperty("com.sonyericsson.net.isonhomeplmn", "false");
		roaming.setBoolean(app, false);
		try {
			assertTrue(app.scheduleNextUpdate());
			Thread.sleep(300);
			assertNull(stored("CA/periodic.txt"));
		} finally {
			roaming.setBoolean(app, true);
			System.clearProperty("com.sonyericsson.net.isonhomeplmn");
		}
		long before = System.currentTimeMillis();
		// Once roaming is allowed, scheduling stores a last_updated time no earlier than before,
		// and the file arrives within 5 s.
		assertTrue(app.scheduleNextUpdate());
		assertTrue(Long.parseLong(app.getSetting("last_updated")) >= before);
		for (int i = 0; i < 100 && stored("CA/periodic.txt") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("P", stored("CA/periodic.txt"));
	}
}
