/*
 * Softkey entry that maps to one command on the GameScreen singleton. refreshCommand always
 * removes the current command, then builds and adds a new one only while visibility flag 0x400000
 * is set. Menu calls attachTo to set the type and force a refresh once the menu has a container,
 * or to detach the item.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MenuItem extends UiComponent {
  public String label = "";
  public int commandType = Command.ITEM;
  public String onClick = "";

  public MenuItem() {
    this.clickAction = null;
    this.container = null;
  }

  public final void paintContent(Graphics graphics, int x, int y) {}

  public boolean applyProperty(String name, Value value) {
    if ("label".equals(name)) {
      this.label = value.toString();
      return true;
    }
    else if ("onclick".equals(name)) {
      this.onClick = value.toString();
      if (this.clickAction != null) {
        // An existing command gets the new script in place, without being re-registered.
        this.clickAction.setOnClick(this.onClick);
      }
      return true;
    }
    else if ("visible".equals(name)) {
      // flag 0x400000 marks the item as visible
      if (value.toBoolean()) {
        this.flags |= 0x400000;
        // A non-forced refresh adds a command only if one already existed or layoutDeferred is
        // false.
        this.refreshCommand(false);
      }
      else {
        this.flags &= ~0x400000;
        if (this.clickAction != null) {
          // clickAction keeps the old object, so becoming visible again rebuilds a command.
          GameScreen.getInstance().removeCommand(this.clickAction);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Names other than label give null, not an empty Value.
   */
  public Value getOwnProperty(String name) {
    Value value = null;
    if ("label".equals(name)) {
      value = new Value(this.label);
    }
    return value;
  }

  /**
   * A key equal to commandType fires event 118 with the current command.
   */
  public final boolean handleKey(int key) {
    if (key == this.commandType) {
      this.fireEvent((byte) 118, this.clickAction);
      return true;
    }
    return false;
  }

  public void refreshCommand(boolean force) {
    if (force) {
      // Clearing layoutDeferred lets later non-forced refreshes create commands too.
      this.layoutDeferred = false;
    }
    if (this.clickAction != null) {
      GameScreen.getInstance().removeCommand(this.clickAction);
    }
    // When the item is hidden, the removal above leaves it with no registered command.
    if( (this.flags & 0x400000) != 0 )
      {
	if (this.clickAction != null || force ||
	    !this.layoutDeferred) {
	  this.clickAction = new MenuCommand(this.label, this.commandType,
					     1, ScriptEngine.parse(this.onClick),
					     this.onClick, this);
	  GameScreen.getInstance().addCommand(this.clickAction);
	}
      }
  }

  /**
   * A null menu only removes the command and leaves the command type as it is. Otherwise the refresh
   * happens only once the menu has a container.
   */
  public final void attachTo(Menu menu, int newCommandType) {
    if (menu == null) {
      if (this.clickAction != null) {
        GameScreen.getInstance().removeCommand(this.clickAction);
      }
    }
    else {
      this.commandType = newCommandType;
      if (menu.container != null) {
        this.refreshCommand(true);
      }
    }
  }

  public String getTypeName() {
    return "MenuItem";
  }
}
