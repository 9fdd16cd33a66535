/*
 * Invisible component binding one key, given as a number or as a name like up or lsoftkey, to a
 * click script. When the key matches, handleKey fires event 118 with a MenuCommand built from that
 * script. It may only be placed in a PageScreen; setContainer there creates the command, and later
 * name and keycode changes rebuild it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Softkey extends UiComponent {
	private String keyName;
	private int keyCode;
	private String clickScript;

	public Softkey() {
		this.componentName = "Command";
		this.keyCode = 9999;
		this.clickScript = "";
		this.clickAction = null;
		this.flags &= ~0x12;
	}

	public final void paintContent(Graphics g, int x, int y) {
	}

	public final void invoke(ModuleCommand method) {
		throw new RuntimeException("Cannot execute a method on a softkey");
	}

	public final String getTypeName() {
		return "Softkey";
	}

	public final Value getOwnProperty(String key) {
		if ("keycode".equals(key))
			return new Value(this.keyName);
		if ("onclick".equals(key)) {
			return new Value(this.clickScript);
		}
		return null;
	}

	public final boolean applyProperty(String key, Value value) {
		if ("name".equals(key)) {
			this.componentName = value.toString();
			updateCommand(false);
		} else if ("keycode".equals(key)) {
			this.keyName = value.toString();
			// Numeric text becomes the key code directly. Otherwise the names map to -1 through
			// -7, and any other name keeps 9999, which none of them produce.
			try {
				this.keyCode = Integer.parseInt(this.keyName);
			} catch (NumberFormatException e) {
				this.keyCode = 9999;
				if (this.keyName.equals("up")) {
					this.keyCode = -1;
				} else if (this.keyName.equals("down")) {
					this.keyCode = -2;
				} else if (this.keyName.equals("left")) {
					this.keyCode = -3;
				} else if (this.keyName.equals("right")) {
					this.keyCode = -4;
				} else if (this.keyName.equals("fire")) {
					this.keyCode = -5;
				} else if (this.keyName.equals("lsoftkey")) {
					this.keyCode = -6;
				} else if (this.keyName.equals("rsoftkey")) {
					this.keyCode = -7;
				}
			}
			updateCommand(false);
		} else if ("onclick".equals(key)) {
			this.clickScript = value.toString();
			// Without a command yet, the script is only stored, and updateCommand parses it once
			// the softkey joins a page.
			if (this.clickAction != null)
				this.clickAction.setOnClick(this.clickScript);
		} else {
			return false;
		}
		return true;
	}

	public final boolean handleKey(int key) {
		if (key == this.keyCode) {
			fireEvent((byte) 118, this.clickAction);
			return true;
		}
		return false;
	}

	public final void setContainer(ScrollContainer container) {
		super.setContainer(container);
		if (container != null) {
			if ((container instanceof PageScreen))
				updateCommand(true);
			else
				throw new RuntimeException("Softkeys can only be added to the top-level Page");
		}
	}

	/**
	 * Rebuilds only when a command exists or create is set, so properties applied before
	 * setContainer don't make one.
	 */
	private void updateCommand(boolean create) {
		if ((this.clickAction != null) || (create))
			this.clickAction = new MenuCommand(this.componentName, Command.ITEM, 0, ScriptEngine.parse(this.clickScript),
					this.clickScript, this);
	}
}
