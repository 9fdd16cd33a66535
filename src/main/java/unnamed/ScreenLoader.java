package unnamed;

/**
 * Builds pages: load(byte[]) turns compiled page markup into the page on the screen, and
 * load(String) is the factory for the elements of that markup.
 * The page half is written under issue #5; until then it throws.
 */
public final class ScreenLoader {

	/**
	 * Parses the markup, installs the page as the screen's root and shows it.
	 */
	public static void load(byte[] page) {
		throw new UnsupportedOperationException("page builder: issue #5");
	}

	/**
	 * Brings the current page back to the display.
	 */
	public static void show() {
		throw new UnsupportedOperationException("page builder: issue #5");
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
			return new ModalScreen();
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
