/*
 * Abstract box component that fills with bgColor and keeps a separate outline colour. The
 * constructor sets fixed flag bits, clears bit 0x10 and starts the fill at 0. The fillcolor and
 * bordercolor properties are parsed through UiComponent.parseColor. Key presses are never
 * consumed.
 */
package unnamed;

public abstract class ColorBox
    extends UiComponent {
  public int outlineColor = 0;

  public ColorBox() {
    this.flags |= 0x2000000;
    this.flags |= 0x4000000;
    this.flags |= 0x400000;
    this.flags &= ~0x10;
    this.bgColor = 0;
  }

  public final boolean handleKey(int key) {
    return false;
  }

  public boolean applyProperty(String name, Value value) {
    if ("fillcolor".equals(name)) {
      this.bgColor = (UiComponent.parseColor(value));
      return true;
    }
    if ("bordercolor".equals(name)) {
      this.outlineColor = (UiComponent.parseColor(value));
      return true;
    }
    return false;
  }

  public Value getOwnProperty(String name) {
    if ("fillcolor".equals(name)) {
      return new Value(this.bgColor);
    }
    else {
      // bordercolor can be set but not read back; any name other than fillcolor reads as an empty
      // Value.
      return new Value();
    }
  }
}
