/*
 * Starts the program with UseFileSystem and runs the device file commands through scripts,
 * checking results both through the store and directly on disk under the emulator's filesystem
 * root.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.call;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The content store on the file system under the application directory (UseFileSystem). */
public class FileSystemStoreTest {

	@Test
	public void deviceFileCommandsWorkOnFiles() throws Exception {
		AppController app = TestApp.start("UseFileSystem: true\n");
		// The directory where the store keeps its files, so the test can read the bytes without
		// going through the store.
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		app.storage.write("fsdocs/a.txt", "A".getBytes());
		assertEquals("A", new String(Files.readAllBytes(new File(root, "fsdocs/a.txt").toPath())));
		assertTrue(call("device", "copyfile", "fsdocs/a.txt", "fsdocs/sub/b.txt").toBoolean());
		assertTrue(call("device", "movefile", "fsdocs/a.txt", "fsdocs/c.txt").toBoolean());
		assertFalse(call("device", "fileexists", "fsdocs/a.txt").toBoolean());
		assertEquals(4, call("device", "listfiles", "fsdocs", ".txt").intValue);
		app.storage.append("fsdocs/c.txt", "B".getBytes());
		// The leading slash names the same file, and append adds to its end, so A then B reads
		// back as AB.
		assertEquals("AB", new String(app.storage.readFile("/fsdocs/c.txt")));
		assertTrue(call("device", "deletedir", "fsdocs").toBoolean());
		// deletedir removes the directory with its contents from disk.
		assertFalse(new File(root, "fsdocs").exists());
	}
}
