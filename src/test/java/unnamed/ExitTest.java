package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

	@Test
	public void navigatorExitEndsTheProgram() throws Exception {
		AppController app = TestApp.start();
		app.scriptEngine.runScript("skbufstat.countinc('late'); navigator.exit()");
		assertNull(AppController.instance);
		// Counts still in memory are saved on the way out. The store needs the running program to
		// read, so its records are read as RMS keeps them: the path, then the content.
		String saved = "";
		for (RecordEnumeration e = RecordStore.openRecordStore("content", false).enumerateRecords(null, null, false); e.hasNextElement();) {
			saved += new String(e.nextRecord());
		}
		assertTrue(saved.matches("(?s).*event_count\\d{8}\nlate=1\n.*"));
	}
}
