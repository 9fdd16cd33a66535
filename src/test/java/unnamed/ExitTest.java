package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

	@Test
	public void navigatorExitEndsTheProgram() throws Exception {
		AppController app = TestApp.start();
		app.scriptEngine.runScript("navigator.exit()");
		assertNull(AppController.instance);
	}
}
