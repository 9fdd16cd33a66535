/*
 * Holds MenuItem children in a Vector and keeps their softkey commands registered on the
 * GameScreen singleton. The position property sets this menu's command type: left gives ITEM,
 * right gives CANCEL, and anything else gives OK. A child takes the menu's type when it is added.
 * Placing the menu in a PageScreen forces refreshCommand, which registers the menu's command and
 * then refreshes every child. Removing or clearing calls attachTo(null, 0), which removes the
 * item's command from the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A menu of MenuItem children. Each child takes this menu's command type, and nested lookups can
 * descend into this menu as a ComponentSource.
 */
public final class Menu
    extends MenuItem
    implements ComponentSource {
  /**
   * Last position string set, returned unchanged by getOwnProperty.
   */
  private String align = "";
  public Vector items = new Vector();

  /**
   * Non-MenuItem components are ignored. The item is attached with this menu's command type before it
   * is stored, and trimToSize keeps capacity equal to the item count.
   */
  private final void appendItem(UiComponent component) {
    MenuItem item;
    if (component instanceof MenuItem) {
      item = (MenuItem) component;
      item.attachTo(this, this.commandType);
      Vector list = this.items;
      list.addElement(component);
      list.trimToSize();
    }
  }

  private final void insertItem(UiComponent component, int index) {
    MenuItem item;
    if (component instanceof MenuItem) {
      item = (MenuItem) component;
      item.attachTo(this, this.commandType);
      Vector list = this.items;
      list.insertElementAt(component, index);
      list.trimToSize();
    }
  }

  public final boolean applyProperty(String name, Value value) {
    MenuItem target;
    int newCommandType;
    if ("position".equals(name)) {
      this.align = value.toString();
      if (this.align.equals("left")) {
        target = this;
        newCommandType = Command.ITEM;
      }
      else if (this.align.equals("right")) {
        target = this;
        newCommandType = Command.CANCEL;
      }
      else {
        target = this;
        newCommandType = Command.OK;
      }
      // Only the menu's own type changes here. Children already added keep their earlier type
      // until they are attached again.
      target.commandType = newCommandType;
      // Not forced, so a new command is built only if the menu already had one.
      this.refreshCommand(false);
      return true;
    }
    else {
      return super.applyProperty(name,
                                 value);
    }
  }

  public final Value getOwnProperty(String name) {
    Value result;
    if ("position".equals(name)) {
      result = new Value(this.align);
    }
    else {
      result = super.getOwnProperty(name);
    }
    return result;
  }

  /**
   * Nodes that are not UiComponents are ignored without error, the same as non-MenuItem
   * components.
   */
  public final void add(Node node) {
    try {
      this.appendItem((UiComponent) node);
    }
    catch (ClassCastException e) {}
  }

  public final void insert(int index,
                           Node node) {
    try {
      this.insertItem(( (UiComponent) node), index);
    }
    catch (ClassCastException e) {}
  }

  /**
   * An out-of-range index gives null instead of an exception.
   */
  public final Node getAt(int index) {
    try {
      return (Node) this.items.elementAt(index);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  public final Node getByName(String name) {
    return this.findComponent(name);
  }

  public final Node removeAt(int index) {
    // Unlike getAt, a bad index here is not caught and the Vector exception propagates.
    UiComponent result = (UiComponent)
                         this.items.elementAt(index);
    if (result != null) {
      this.removeChild(result);
    }
    return result;
  }

  /**
   * A match found in a nested menu is taken out of that menu's list.
   */
  public final Node removeByName(String name) {
    UiComponent result = this.findComponent(name);
    if (result != null) {
      this.removeChild(result);
    }
    return result;
  }

  public final int size() {
    return this.items.size();
  }

  public final void addAll(Group group) {
    int count = group.size();
    for (int i = 0; i < count; i++) {
      try {
        this.appendItem(( (UiComponent) group.getAt(i)));
      }
      catch (ClassCastException e) {}
    }
  }

  public final String getTypeName() {
    return "Menu";
  }

  public final UiComponent getDeepestFocused() {
    return null;
  }

  public final String getFocusPath() {
    return null;
  }

  /**
   * Depth-first search in list order. A child's own name is checked before its subtree, and the
   * first match wins.
   */
  public final UiComponent findComponent(String name) {
    for (int i = 0; i < this.items.size(); i++) {
      UiComponent child = (UiComponent) this.items.elementAt(i);
      if (name.equals(child.componentName)) {
        return child;
      }
      if (child instanceof ComponentSource) {
        UiComponent found = ( (ComponentSource) child)
                            .findComponent(name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * If the child is not in this list, every nested Menu is asked to remove it. The child is
   * detached and its command removed in either case.
   */
  private final void removeChild(UiComponent child) {
    Vector list = this.items;
    if (!list.removeElement(child)) {
      for (int i = 0; i < list.size(); i++) {
        if (list.elementAt(i) instanceof Menu) {
          ( (Menu) list.elementAt(i)).removeChild(child);
        }
      }
    }
    ( (MenuItem) child).attachTo(null, 0);
    list.trimToSize();
  }

  /**
   * Only direct children are detached. Nested menus keep their own items.
   */
  public final void clear() {
    for (int i = 0; i < this.items.size(); i++) {
      MenuItem item = (MenuItem) this.items.elementAt(i);
      item.attachTo(null, 0);
    }
    this.items.removeAllElements();
    this.items.trimToSize();
  }

  public final void setContainer(ScrollContainer target) {
    super.setContainer(target);
    // Leaving the container removes only this menu's command. Children's commands are not touched
    // here.
    if (target == null) {
      if (this.clickAction != null) {
        GameScreen.getInstance().removeCommand(this.clickAction);
      }
      return;
    }
    if (target instanceof PageScreen) {
      this.refreshCommand(true);
    }
    else {
      // Any container other than PageScreen is rejected with an exception, after
      // super.setContainer has already run.
      throw new RuntimeException(
          "Softkeys can only be added to the top-level Page");
    }
  }

  public final void refreshCommand(boolean force) {
    if (this.clickAction != null) {
      GameScreen.getInstance().removeCommand(this.clickAction);
    }
    // A command is rebuilt only when one already existed or when force is set. The menu uses
    // priority 0, and items use priority 1.
    if (this.clickAction != null || force) {
      this.clickAction =
          new MenuCommand(this.label, this.commandType, 0,
                          ScriptEngine.parse(this.onClick),
                          this.onClick, this);
      GameScreen.getInstance().removeCommandsByType(this.commandType);
      GameScreen.getInstance().addCommand(this.clickAction);
    }
    // Children are refreshed with the same force flag, even if the menu built no command of its
    // own.
    for (int i = 0; i < this.items.size(); i++) {
      ( (MenuItem) this.items.elementAt(i)).refreshCommand(force);
    }
  }

  public final Node lookupObject(String name) {
    return this.getByName(name);
  }
}
