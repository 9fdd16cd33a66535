/*
 * Checks the markup-driven page layer. Pages are written to storage and opened through the script
 * navigator, and then the test inspects the GameScreen singleton, its root panel and its
 * components by ui path. One controller is started for the class, and the script variable said
 * collects text from onclick handlers and from errorCallback, which records each error as its
 * flags and name. Handlers run on another thread after keys or commands, so saidAfter polls said
 * until it matches and then clears it, and each test reads only what it caused. Key, pointer,
 * paint and command calls go straight to GameScreen or the MIDP Display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.run;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
	/**
	 * Shared by all tests, so pages opened earlier stay in the navigator's history.
	 */
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
		// The tests expect the page layer to call errorCallback with name, value and flags, and
		// they compare only the flags and the name.
		app.scriptEngine.runScript("var said = ''; function errorCallback(name, value, flags) { said += flags + ':' + name + ';'; }");
	}

	/** Shows the page at path, written to the store, as navigator.next does for a script. */
	private static void open(String path, String markup) throws Exception {
		// The path is pasted into a quoted script literal, so it must hold no single quote; markup
		// is stored as UTF-8.
		app.storage.write(path, markup.getBytes("UTF-8"));
		app.scriptEngine.runScript("navigator.next('" + path + "')");
	}

	private static String eval(String expression) throws Exception {
		// Wraps the expression in a _d call and evaluates it through TestApp.run, returning the
		// string it gives back.
		return run("_d(" + expression + ")");
	}

	/** Waits for the handlers a key or command queued to have run. */
	private static String saidAfter(String expected) throws Exception {
		// Tries up to 100 times, 20 ms apart, about two seconds; on timeout it returns whatever
		// said holds, so the failing assertion shows it.
		for (int i = 0; i < 100 && !expected.equals(eval("said")); i++) {
			Thread.sleep(20);
		}
		String said = eval("said");
		// Clearing said means the next saidAfter sees only new output.
		app.scriptEngine.runScript("said = ''");
		return said;
	}

	private static UiComponent component(String path) {
		// Paths are dotted names under ui; for example, ui.box.l is the label l inside box.
		return GameScreen.getInstance().getScreen(path);
	}

	@Test
	public void elementsAreBuiltFromMarkup() throws Exception {
		// Covers each element type, an #=...# expression attribute, a ## colour value and an
		// unknown attribute, colour, which is expected to be reported with flags 2.
		open("T/all.skml", "<Page name=\"all\" onload=\"said += 'loaded;'\"><Container name=\"box\" h=\"30\"><Label name=\"l\" text=\"#='a' + 'b'#\"/></Container>"
				+ "<List name=\"list\"><Button name=\"b\" text=\"B\"/></List><Input name=\"in\" value=\"v\"/><Image name=\"img\"/>"
				+ "<Rectangle name=\"r\" w=\"5\" h=\"5\" fillcolor=\"##FF0000\"/><Ellipse name=\"e\" w=\"5\" h=\"5\"/><Line name=\"line\" x2=\"10\" y2=\"10\"/>"
				+ "<Ticker name=\"t\"><Label text=\"x\"/></Ticker><Video name=\"v\"/><Softkey name=\"sk\" keycode=\"lsoftkey\"/>"
				+ "<Menu name=\"m\" label=\"Menu\"><MenuItem label=\"Item\"/></Menu><Label name=\"odd\" colour=\"1\"/></Page>");
		assertEquals("all", GameScreen.getInstance().rootPanel.getName());
		// The two arrays run in parallel: entry i of names has the type at entry i of types.
		String[] names = { "box", "box.l", "list", "list.b", "in", "img", "r", "e", "line", "t", "v", "sk", "m" };
		String[] types = { "Container", "Label", "List", "Button", "Input", "Image", "Rectangle", "Ellipse", "Line", "Ticker", "Video", "Softkey", "Menu" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(types[i], component("ui." + names[i]).getTypeName());
		}
		assertEquals("ab", component("ui.box.l").getProperty("text").toString());
		// The doubled ## in fillcolor yields the hex value 0xFF0000.
		assertEquals(0xFF0000, component("ui.r").getProperty("fillcolor").toInt());
		assertEquals(30, component("ui.box").height);
		// The unknown attribute is reported while the page is built, before onload runs, so colour
		// comes first in said.
		assertEquals("2:colour;loaded;", saidAfter("2:colour;loaded;"));
	}

	@Test
	public void pagesThatFailAreReportedAndNavigationGoesOn() throws Exception {
		open("T/here.skml", "<Page name=\"here\"/>");
		// The missing page is reported with flags 5 and its name without the leading slash, and
		// the current page stays in place.
		app.scriptEngine.runScript("said = ''; navigator.next('/T/nosuch.skml')");
		assertEquals("5:T/nosuch.skml;", saidAfter("5:T/nosuch.skml;"));
		assertEquals("here", GameScreen.getInstance().rootPanel.getName());
		// A Softkey inside a Container is refused with flags 4; the next open still works, so a
		// failed page does not block navigation.
		open("T/nested.skml", "<Page name=\"nested\"><Container><Softkey keycode=\"lsoftkey\"/></Container></Page>");
		assertEquals("4:Softkeys can only be added to the top-level Page;", saidAfter("4:Softkeys can only be added to the top-level Page;"));
		open("T/after.skml", "<Page name=\"after\"/>");
		assertEquals("after", GameScreen.getInstance().rootPanel.getName());
	}

	@Test
	public void whatALeafHoldsIsNotKeptFromOneParseToTheNext() throws Exception {
		// One parser parses the same page twice, with a second parser run in between; its leaf
		// placeholder must then hold a single entry, so nothing builds up across parses.
		SkmlParser parser = new SkmlParser();
		byte[] page = "<Page><Label>x</Label></Page>".getBytes("UTF-8");
		parser.parse(new ByteArrayInputStream(page));
		new SkmlParser().parse(new ByteArrayInputStream(page));
		parser.parse(new ByteArrayInputStream(page));
		assertEquals(1, parser.leafPlaceholder.size());
	}

	@Test
	public void keysMoveFocusAndFireOnclick() throws Exception {
		open("T/keys.skml", "<Page><Button name=\"one\" text=\"1\" onclick=\"said += 'one'\"/><Button name=\"two\" text=\"2\" onclick=\"said += 'two'\"/></Page>");
		// With no focused attribute on any button, the first button gets focus.
		assertEquals("one", GameScreen.getInstance().getFocusedComponent().getName());
		// As the assertions show, key -2 moves focus to the next button, -5 clicks the focused one
		// and -1 moves back.
		GameScreen.getInstance().keyPressed(-2);
		assertEquals("two", GameScreen.getInstance().getFocusedComponent().getName());
		GameScreen.getInstance().keyPressed(-5);
		assertEquals("two", saidAfter("two"));
		GameScreen.getInstance().keyPressed(-1);
		GameScreen.getInstance().keyPressed(-5);
		assertEquals("one", saidAfter("one"));
	}

	@Test
	public void keysReachThePageAfterBringToForeground() throws Exception {
		open("T/front.skml", "<Page><Button name=\"b\" text=\"B\" onclick=\"said += 'front'\"/></Page>");
		app.scriptEngine.runScript("device.bringtoforeground()");
		// The key comes through the display's queue after the show and hide that setting the
		// screen again queues, as a user's key would.
		Display display = Display.getDisplay(app.midlet);
		// The nested callSerially puts the key behind what was queued before the outer call ran,
		// so the key arrives after the screen is shown again.
		display.callSerially(() -> display.callSerially(() -> GameScreen.getInstance().keyPressed(-5)));
		assertEquals("front", saidAfter("front"));
	}

	@Test
	public void navigatorNextAndBackKeepHistory() throws Exception {
		// focused=true overrides the first-button default, and coming back with navigator.back
		// must restore it to y.
		open("T/a.skml", "<Page name=\"a\"><Button name=\"x\" text=\"x\"/><Button name=\"y\" text=\"y\" focused=\"true\"/></Page>");
		assertEquals("y", GameScreen.getInstance().getFocusedComponent().getName());
		open("T/b.skml", "<Page name=\"b\"><Button name=\"z\" text=\"z\"/></Page>");
		open("T/c.skml", "<Page name=\"c\"><Button name=\"w\" text=\"w\"/></Page>");
		// Each next records the page it leaves, so back shows b and then a.
		app.scriptEngine.runScript("navigator.back()");
		assertEquals("b", GameScreen.getInstance().rootPanel.getName());
		app.scriptEngine.runScript("navigator.back()");
		assertEquals("a", GameScreen.getInstance().rootPanel.getName());
		assertEquals("y", GameScreen.getInstance().getFocusedComponent().getName());
		// "b" leaves the page out of the history, so back does not return to a
		app.scriptEngine.runScript("navigator.next('T/b.skml', 'ui.z', 'b')");
		app.scriptEngine.runScript("navigator.back()");
		assertFalse("a".equals(GameScreen.getInstance().rootPanel.getName()));
	}

	@Test
	public void scriptsReadAndWriteUiAttributes() throws Exception {
		open("T/ui.skml", "<Page name=\"p\"><Label name=\"l\" text=\"old\"/><Button name=\"b\" text=\"b\"/><Label name=\"a\" anchorto=\"parent\" text=\"a\"/></Page>");
		// Script property access reads and writes element attributes: x is read back through
		// specifiedx, and focus() moves focus to b.
		app.scriptEngine.runScript("ui.l.text = ui.l.text + '!'; ui.b.focus(); ui.a.x = 10");
		assertEquals("old!", eval("ui.l.text"));
		assertEquals("10", eval("ui.a.specifiedx"));
		assertEquals("b", GameScreen.getInstance().getFocusedComponent().getName());
		// Calling an unknown method is reported with flags 3 and a message that names the element
		// type, rather than thrown out of runScript.
		app.scriptEngine.runScript("ui.l.nosuch()");
		assertEquals("3:The method nosuch() is undefined for the type Label;", saidAfter("3:The method nosuch() is undefined for the type Label;"));
	}

	@Test
	public void inputFieldTakesMultiTapKeys() throws Exception {
		open("T/in.skml", "<Page><Input name=\"in\" value=\"\" focused=\"true\" onchange=\"said = ui.in.value\"/></Page>");
		GameScreen screen = GameScreen.getInstance();
		// Multi-tap: 2 twice cycles to b, 3 gives d, # adds a space, * makes the next letter
		// capital and 4 gives G, for bd G. The -4 leaves no mark in the value. Each press is
		// followed by its release.
		int[] keys = { '2', '2', '3', -4, '#', '*', '4' };
		for (int i = 0; i < keys.length; i++) {
			screen.keyPressed(keys[i]);
			screen.keyReleased(keys[i]);
		}
		assertEquals("bd G", saidAfter("bd G"));
		// -8 removes the last character, leaving bd and the space.
		screen.keyPressed(-8);
		assertEquals("bd ", saidAfter("bd "));
		// With the caret after the letter being cycled, a space goes right after that letter.
		open("T/caret.skml", "<Page><Input name=\"in\" value=\"xy\" cursorlocation=\"after\" focused=\"true\" onchange=\"said = ui.in.value\"/></Page>");
		// As the expected value shows, -3 puts the caret between x and y, 2 inserts a there and #
		// adds the space right after that a, giving xa y.
		int[] after = { -3, '2', '#' };
		for (int i = 0; i < after.length; i++) {
			screen.keyPressed(after[i]);
			screen.keyReleased(after[i]);
		}
		assertEquals("xa y", saidAfter("xa y"));
	}

	@Test
	public void theLetterHighlightCoversOneLine() throws Exception {
		open("T/light.skml", "<Page bgcolor=\"##FFFFFF\"><Container padding=\"20\" h=\"120\"><Input name=\"in\" w=\"100\" h=\"60\" highlightletter=\"true\" focused=\"true\"/></Container></Page>");
		// The padding draws the field at 20, 20; the highlight of the letter being cycled still
		// ends with its line. The place comes from the markup: screenX and screenY are also set
		// by the repaints of the caret's region, which may run at any time.
		GameScreen screen = GameScreen.getInstance();
		screen.keyPressed('2');
		screen.keyReleased('2');
		// The whole screen is painted into an offscreen image so that pixels can be read back.
		Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(frame.getGraphics());
		UiComponent field = component("ui.in");
		int[] row = new int[field.width - 2];
		// The row read is 10 pixels below the first text line, skipping the field's first and last
		// columns; with a white page, all of it must stay white.
		frame.getRGB(row, 0, row.length, 20 + 1, 20 + field.renderer.lineHeight + 10, row.length, 1);
		for (int i = 0; i < row.length; i++) {
			// Only the RGB bits are compared; alpha is masked off.
			assertEquals(0xFFFFFF, row[i] & 0xFFFFFF);
		}
	}

	@Test
	public void removingTheFocusedChildMovesFocusOn() throws Exception {
		open("T/remove.skml", "<Page><Button name=\"zero\" text=\"0\"/><Container name=\"box\"><Button name=\"one\" text=\"1\"/><Button name=\"two\" text=\"2\"/></Container></Page>");
		GameScreen screen = GameScreen.getInstance();
		// Down moves focus from zero to one inside box before one is removed.
		screen.keyPressed(-2);
		// gone keeps a reference to the removed button, so the script can still focus it later.
		app.scriptEngine.runScript("var gone = ui.box.remove('one')");
		// Nothing has focus now: down goes to zero, then into the box again.
		screen.keyPressed(-2);
		screen.keyPressed(-2);
		assertEquals("two", screen.getFocusedComponent().getName());
		// Focus given to the removed button leaves the container upward on the up key.
		app.scriptEngine.runScript("gone.focus()");
		screen.keyPressed(-1);
		assertEquals("zero", screen.getFocusedComponent().getName());
	}

	@Test
	public void pointerSoftkeysAndMenusRunTheirHandlers() throws Exception {
		open("T/touch.skml", "<Page><Button name=\"b\" text=\"tap me\" y=\"50\" onclick=\"said += 'click'\" ontap=\"said += 'tap'\"/>"
				+ "<Softkey keycode=\"rsoftkey\" onclick=\"said += 'soft'\"/><Menu name=\"m\" label=\"Menu\"><MenuItem name=\"item\" label=\"Item\" onclick=\"said += 'menu'\"/></Menu></Page>");
		GameScreen screen = GameScreen.getInstance();
		// A paint first lays the page out, so screenX and screenY hold the button's position for
		// the pointer events.
		screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
		UiComponent button = component("ui.b");
		screen.pointerPressed(button.screenX + 1, button.screenY + 1);
		screen.pointerReleased(button.screenX + 1, button.screenY + 1);
		// A tap runs ontap and not onclick, so said holds only tap.
		assertEquals("tap", saidAfter("tap"));
		// -7 reaches the rsoftkey Softkey's onclick.
		screen.keyPressed(-7);
		assertEquals("soft", saidAfter("soft"));
		// The menu item's clickAction command is delivered the way the screen's command listener
		// would receive it.
		screen.commandAction(((UiComponent) ((Menu) component("ui.m")).getByName("item")).clickAction, screen);
		assertEquals("menu", saidAfter("menu"));
	}

	@Test
	public void resumingShowsThePageAgain() throws Exception {
		Display display = Display.getDisplay(app.midlet);
		// Another screen is made current so that startApp has something to replace.
		display.setCurrent(new Form("elsewhere"));
		app.main.pauseApp();
		app.main.startApp();
		// Showing the page after startApp may happen later, so this polls for about two seconds.
		for (int i = 0; i < 100 && display.getCurrent() != GameScreen.getInstance(); i++) {
			Thread.sleep(20);
		}
		assertTrue(display.getCurrent() == GameScreen.getInstance());
	}

	@Test
	public void theBusyBoxIsDrawnWhileBusy() throws Exception {
		open("T/busy.skml", "<Page bgcolor=\"##FFFFFF\"><Label text=\"page\"/></Page>");
		GameScreen screen = GameScreen.getInstance();
		Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
		// The box is one text line plus 4 pixels high, centred vertically; the pixel one row below
		// its top, at mid-width, must be black.
		int boxTop = (screen.getHeight() - TextRenderer.create(null, 's', new char[] { 'p' }).lineHeight - 4) / 2;
		app.setBusy(true, "Please wait");
		boolean dialog = AppController.busyDialogEnabled;
		// busyDialogEnabled is static, so it is saved and restored in finally along with setBusy,
		// to keep other tests unaffected.
		AppController.busyDialogEnabled = true;
		try {
			screen.paint(frame.getGraphics());
			int[] pixel = new int[1];
			frame.getRGB(pixel, 0, 1, screen.getWidth() / 2, boxTop + 1, 1, 1);
			assertEquals(0, pixel[0] & 0xFFFFFF);
		} finally {
			AppController.busyDialogEnabled = dialog;
			app.setBusy(false, null);
		}
	}
}
