/*
 * Checks the program's storage through the device and connector script modules and through direct
 * calls. It covers file commands, appending writes, writes forced to the emulator's file system,
 * image loading and caching, settings records, and the fallback to content shipped in the jar. All
 * tests share one program started once, so a switch a test turns on is turned off again in
 * finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.call;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
	}

	@Test
	public void deviceFileCommands() {
		app.storage.write("docs/a.txt", "A".getBytes());
		// A path with a leading slash names the same place, since the later deletedir on docs
		// removes this file too.
		app.storage.write("/docs/sub/b.txt", "B".getBytes());
		assertTrue(call("device", "fileexists", new String[] { "docs/a.txt" }).toBoolean());
		assertTrue(call("device", "copyfile", new String[] { "docs/a.txt", "docs/c.txt" }).toBoolean());
		assertTrue(call("device", "movefile", new String[] { "docs/c.txt", "docs/sub/d.txt" }).toBoolean());
		assertFalse(call("device", "fileexists", new String[] { "docs/c.txt" }).toBoolean());
		assertEquals("A", new String(app.storage.readFile("docs/sub/d.txt")));

		Value list = call("device", "listfiles", new String[] { "docs", ".txt" });
		assertEquals(6, list.intValue);
		assertEquals(2, call("device", "listfiles", new String[] { "docs", ".txt", "false", "0" }).intValue);

		assertTrue(call("device", "deletefile", new String[] { "docs/a.txt" }).toBoolean());
		assertFalse(call("device", "deletefile", new String[] { "docs/a.txt" }).toBoolean());
		assertTrue(call("device", "deletedir", new String[] { "docs" }).toBoolean());
		assertFalse(call("device", "fileexists", new String[] { "docs/sub/b.txt" }).toBoolean());
	}

	@Test
	public void fileConnectorWritesAppendsAndReads() {
		// A path under app.appDirectory opens the file that storage knows by its relative path,
		// notes/n.txt.
		String h = call("connector", "open", new String[] { app.appDirectory + "notes/n.txt" }).toString();
		call("connector", "write", new String[] { h, "ab" });
		// The third argument 'true' appends, so this write follows 'ab' instead of replacing it.
		call("connector", "write", new String[] { h, "cd", "true" });
		assertEquals("abcd", call("connector", "read", new String[] { h }).toString());
		assertEquals("abcd", new String(app.storage.readFile("notes/n.txt")));
	}

	@Test
	public void forceFileGoesToTheFileSystem() {
		String h = call("connector", "open", new String[] { app.appDirectory + "forced.txt" }).toString();
		call("connector", "setproperty", new String[] { h, "FORCE_FILE", "true" });
		call("connector", "write", new String[] { h, "on disk" });
		// With FORCE_FILE set, the write lands in the emulator's file system folder under the
		// user's home and not in the program's store.
		File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/forced.txt");
		assertTrue(file.exists());
		assertFalse(app.storage.exists("forced.txt"));
		// exists with true also looks on the file system.
		assertTrue(app.storage.exists("forced.txt", true));
		file.delete();
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void imagesArriveThroughDispatchOrAtOnce() throws Exception {
		app.storage.write("img/async.png", png(3, 2));
		app.storage.write("img/sync.png", png(5, 4));
		UiComponent item = (UiComponent) ScreenLoader.load("system.skml:Image");
		item.finishInit();
		item.setProperty("src", new Value("img/async.png"));
		// Without synchronousImages the image arrives later, so its width is polled for up to 2 s.
		for (int i = 0; i < 100 && item.width != 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(3, item.width);

		// With synchronousImages the load happens within setProperty, so the width is already 5
		// after onReady, with no waiting.
		app.storage.synchronousImages = true;
		try {
			item.setProperty("src", new Value("img/sync.png"));
			item.onReady();
			assertEquals(5, item.width);
		} finally {
			app.storage.synchronousImages = false;
		}
	}

	@Test
	public void theImageCacheStillEvictsAfterAnImageThatEmptiedIt() throws Exception {
		// side * side is above the capacity; for example, a capacity of 10000 gives side 101 and
		// 10201.
		int side = (int) Math.sqrt(ResourceCache.capacity) + 1;
		app.storage.write("img/small.png", png(2, 2));
		app.storage.write("img/big1.png", png(side, side));
		app.storage.write("img/big2.png", png(side, side));
		app.storage.synchronousImages = true;
		try {
			app.storage.loadImage("img/small.png", null, 0);
			app.storage.loadImage("img/big1.png", null, 0);
			app.storage.loadImage("img/big2.png", null, 0);
			// Loading big2 must still evict big1, even though big1 alone exceeded the capacity.
			assertNull(Storage.imageCache.get("img/big1.png"));
		} finally {
			app.storage.synchronousImages = false;
		}
	}

	@Test
	public void settingsRecordsComeBeforeTheAppProperty() throws Exception {
		assertEquals("/sync", app.getSetting("SKServlet"));
		// A saved record overrides the app property of the same name, and deleting the record
		// store brings the property value back.
		app.saveBytes("SKServlet", "/other".getBytes());
		assertEquals("/other", app.getSetting("SKServlet"));
		RecordStore.deleteRecordStore("SKServlet");
		assertEquals("/sync", app.getSetting("SKServlet"));
	}

	@Test
	public void contentMissingFromTheStoreIsReadFromTheJar() {
		// With no stored copy, readFile reads the jar's resource, with or without a leading slash.
		// A stored file wins until it is deleted, and null comes back when neither exists.
		assertEquals("shipped", new String(app.storage.readFile("/CA/jar-only.txt")));
		app.storage.write("CA/jar-only.txt", "stored".getBytes());
		assertEquals("stored", new String(app.storage.readFile("CA/jar-only.txt")));
		app.storage.deleteFile("CA/jar-only.txt");
		assertEquals("shipped", new String(app.storage.readFile("CA/jar-only.txt")));
		assertNull(app.storage.readFile("CA/nowhere.txt"));
	}
}
