package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Builds pages: load(byte[]) turns compiled page markup into the page on the screen, and
 * load(String) is the factory for the elements of that markup.
 */
public final class ScreenLoader {

	/**
	 * Parses the markup, installs its Page as the screen's root, lays it out, gives the focus to
	 * the element the markup marks focused and shows the page. Markup that fails is reported and
	 * leaves an empty page.
	 */
	public static void load(byte[] markup) {
		Group root = null;
		try {
			root = ParserLoader.getParser().parse(new ByteArrayInputStream(markup));
		} catch (ScriptException e) {
			AppController.instance.reportError(e.info);
		} catch (RuntimeException e) {
			AppController.instance.reportError(new ErrorInfo(e.getMessage(), "", 4));
		}
		PageScreen page = root instanceof PageScreen ? (PageScreen) root : new PageScreen();
		GameScreen.getInstance().setRoot(page);
		page.finishInit();
		UiComponent focused = findFocused(page);
		if (focused != null && focused != page) {
			focused.setProperty("focused", Value.TRUE);
		}
		show();
	}

	/**
	 * The last component in the tree with the focused flag, which markup sets before the
	 * component has a container.
	 */
	private static UiComponent findFocused(UiComponent component) {
		UiComponent found = (component.flags & 8) != 0 ? component : null;
		if (component instanceof ScrollContainer) {
			Vector children = ((ScrollContainer) component).children;
			for (int i = 0; i < children.size(); i++) {
				UiComponent inner = findFocused((UiComponent) children.elementAt(i));
				if (inner != null) {
					found = inner;
				}
			}
		}
		return found;
	}

	/**
	 * Brings the current page back to the display, unless the program is in the background.
	 */
	public static void show() {
		AppController app = AppController.instance;
		if (app.displayEnabled) {
			app.showCurrentPage();
		}
		GameScreen.getInstance().setRedrawNeeded(false);
	}

	/**
	 * A new component for "system.skml:" and a tag name as getTypeName gives it, e.g.
	 * "system.skml:Label"; null for any other source or tag, which the parsers keep as plain
	 * data.
	 */
	public static Node load(String spec) {
		int colon = spec.indexOf(':');
		if (colon < 0 || !"system.skml".equals(spec.substring(0, colon))) {
			return null;
		}
		String tag = spec.substring(colon + 1);
		if ("Page".equals(tag)) {
			return new PageScreen();
		} else if ("Container".equals(tag)) {
			return new ScrollContainer();
		} else if ("List".equals(tag)) {
			return new ListLayout();
		} else if ("Ticker".equals(tag)) {
			return new Ticker();
		} else if ("Label".equals(tag)) {
			return new TextLabel();
		} else if ("Button".equals(tag)) {
			return new Button();
		} else if ("Input".equals(tag)) {
			return new InputField();
		} else if ("Image".equals(tag)) {
			return new ImageItem();
		} else if ("Rectangle".equals(tag)) {
			return new RectangleWidget();
		} else if ("Ellipse".equals(tag)) {
			return new EllipseItem();
		} else if ("Line".equals(tag)) {
			return new Line();
		} else if ("Menu".equals(tag)) {
			return new Menu();
		} else if ("MenuItem".equals(tag)) {
			return new MenuItem();
		} else if ("Softkey".equals(tag)) {
			return new Softkey();
		} else if ("Video".equals(tag)) {
			return new VideoPlayer();
		}
		return null;
	}
}
