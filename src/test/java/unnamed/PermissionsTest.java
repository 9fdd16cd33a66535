/*
 * Starts the program with file-system use and permission prompts turned on, then checks that the
 * File Access alert is still current after startup and that dismissing it leaves
 * AppController.instance null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class PermissionsTest {

	@Test
	public void withoutFilePermissionTheAlertStaysAndDismissExits() throws Exception {
		AppController app = TestApp.start("UseFileSystem: true\nPromptForPermissions: true\n");
		Display display = Display.getDisplay(app.midlet);
		// once startApp has run and the screens it set are shown, the alert is still there
		for (int i = 0; i < 100 && !app.started; i++) {
			Thread.sleep(20);
		}
		final boolean[] shown = new boolean[1];
		// A callSerially callback runs after the display work queued before it, so once it has
		// run, the screens startApp set have been shown.
		display.callSerially(new Runnable() {
			public void run() {
				shown[0] = true;
			}
		});
		for (int i = 0; i < 100 && !shown[0]; i++) {
			Thread.sleep(20);
		}
		Alert alert = (Alert) display.getCurrent();
		assertEquals("File Access", alert.getTitle());
		// Reflection reaches the alert's command listener, so the dismiss command can be delivered
		// directly.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
		assertNull(AppController.instance);
	}
}
