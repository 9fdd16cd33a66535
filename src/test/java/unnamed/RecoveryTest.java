/*
 * Serves a fixed home page from a local content server and makes a page fail in its onload script
 * while UpdateOnError is set. It then checks that accepting the update offered by the error dialog
 * brings back the game screen with the fixed page. The server is stopped in finally, so a failing
 * assertion does not leave its port open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import contentserver.ContentServer;

public class RecoveryTest {

	@Test
	public void aCriticalErrorOffersAnUpdateThatBringsTheFixedHomePage() throws Exception {
		File folder = Files.createTempDirectory(new File("target").toPath(), "recovery").toFile();
		new File(folder, "content/CA").mkdirs();
		Files.write(new File(folder, "content/CA/index.skml").toPath(), "<Page name=\"fixed\"/>".getBytes());
		ContentServer server = ContentServer.start(folder, 0);
		try {
			AppController app = TestApp.start("UpdateOnError: true\n");
			app.saveBytes("SKServer", ("http://localhost:" + server.port()).getBytes());
			// Calling a method of an unknown object in onload is the error that brings up the
			// update question.
			app.storage.write("T/broken.skml", "<Page onload=\"nosuch.call()\"/>".getBytes());
			app.scriptEngine.runScript("navigator.next('T/broken.skml')");

			Display display = Display.getDisplay(app.midlet);
			for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++) {
				Thread.sleep(50);
			}
			assertEquals("Would you like to update?", ((Alert) display.getCurrent()).getString());
			// The dialog's yes command is private, so it is read by reflection and passed to
			// commandAction as if the user had chosen it.
			Field yes = DialogManager.class.getDeclaredField("yes");
			yes.setAccessible(true);
			DialogManager.getInstance().commandAction((Command) yes.get(DialogManager.getInstance()), display.getCurrent());
			for (int i = 0; i < 200 && !("fixed".equals(TestApp.page()) && display.getCurrent() == GameScreen.getInstance()); i++) {
				Thread.sleep(50);
			}
			assertEquals("fixed", GameScreen.getInstance().rootPanel.getName());
			assertEquals(GameScreen.getInstance(), display.getCurrent());
		} finally {
			server.stop();
		}
	}
}
