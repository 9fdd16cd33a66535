/*
 * Editable single-line text field driven by keypad codes. In alpha mode each digit key cycles
 * through its KEY_CHARS row. The first press adds a pending character, and further presses of the
 * same key replace it until another key, a caret move or the multi-tap timeout commits it. Each
 * shouldRepeat call advances both the caret blink and that timeout, and a key still held at the
 * timeout turns the pending letter into the key's digit. caretPos, cursorAfter and multiTapIndex
 * together locate the pending character, and text changes fire event 118 with the onchange
 * command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputField extends TextLabel implements MessageListener {
  private MenuCommand changeCommand;
  /**
   * Calls to shouldRepeat since the last edit; at 12 the pending character is committed.
   */
  private int multiTapTicks;
  /**
   * 0 when no character is pending, else the 1-based index of the pending character in its key's
   * KEY_CHARS row.
   */
  private int multiTapIndex;
  private int inputType;
  private int scrollOffset;
  private int lastKey;
  /**
   * Set when a held key reaches the multi-tap timeout, so the next cycle produces the digit
   * itself; onSelect clears it.
   */
  private boolean keyRepeated;
  private boolean alphaMode;
  /**
   * True puts the caret after the pending character, which then sits at caretPos - 1; false keeps
   * the caret before it, at caretPos.
   */
  private boolean cursorAfter = false;
  /**
   * Pixel width of the displayed text before the caret, set by displayText.
   */
  private int caretX;
  /**
   * Index into buffer; setText can leave it past the end until displayText clamps it.
   */
  private int caretPos;
  private int maxChars = 20;

  private boolean upperCase;
  private boolean keyPressed;

  private Image bgImage = null;
  private String bgImageUrl = null;
  /**
   * Guards bgImage between loadImage and dispatch; selectedLock does the same for selectedBgImage.
   */
  private Object normalLock = new Object();

  private Image selectedBgImage = null;
  private String selectedBgImageUrl = null;
  private Object selectedLock = new Object();

  private StringBuffer buffer;
  /**
   * Cycles through 0 to 12 in shouldRepeat; the caret is drawn while it is below 6.
   */
  private int blinkCounter;

  private static final String[] inputTypes = { "text", "password", "number" };

  static {
    char[][] spaceKeyChars = { { ' ', '0' },
        { '.', ',', '?', 33, '1' }, { 'a', 'b', 'c', '2' },
        { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
        { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
        { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
        { 'w', 'x', 'y', 'z', '9' } };
  }

  public InputField() {
    this.buffer = new StringBuffer();
    this.flags |= 2;
    this.flags |= 0x10;
    this.flags |= 0x20;
    this.borderColor = 0x333333;
    this.multiTapIndex = 0;
    this.upperCase = false;
    this.alphaMode = true;
    this.inputType = 0;
    this.lastKey = 0;
    this.keyPressed = false;
    this.keyRepeated = false;
    this.scrollOffset = 0;

    restartBlink();
    fireEvent((byte) 1, null);
  }

  public final void paintBackground(Graphics g, int x, int y) {
    // With flag bit 8 set, the state in which the caret is drawn, the selected image comes first.
    // A selected colour goes to the superclass, otherwise the normal image is used, then bgColor
    // through the superclass, and nothing is drawn when neither is set.
    if ((this.flags & 8) != 0) {
      if (this.selectedBgImage != null) {
        UiComponent.drawTiledImage(g, this.selectedBgImage, x, y, this.width,
            this.height);
        return;
      }
      if (this.selectedBgColor == -1) {
        if (this.bgImage != null) {
          UiComponent.drawTiledImage(g, this.bgImage, x, y, this.width,
              this.height);
          return;
        }
        if (this.bgColor == -1)
          return;
      }
    } else if (this.bgImage != null) {
      UiComponent.drawTiledImage(g, this.bgImage, x, y, this.width, this.height);
      return;
    } else
      if (this.bgColor == -1) {
        return;
      }

    super.paintBackground(g, x, y);
  }

  public final void paintContent(Graphics g, int x, int y) {
    if (this.width < 5) {
      System.err.println("Input field not drawn as width is < 5");
      return;
    }

    paintBackground(g, x, y);
    this.renderer.color = this.labelColor;

    // Must run before any caret drawing, because it also sets caretX and clamps caretPos.
    String content = displayText();
      if ((this.flags & 8) != 0) {
        // Shifts scrollOffset just enough to keep the caret at least 2 pixels from the left and
        // inside the right inset; with x 0, width 100, rightInset 4 and caretX 110, scrollOffset
        // becomes -14.
        int caretTotalX = x + this.caretX + this.scrollOffset;

        if (caretTotalX > this.width - this.renderer.rightInset)
          this.scrollOffset += this.width - this.renderer.rightInset
              - caretTotalX;
        else if (caretTotalX < 2) {
          this.scrollOffset += 2 - caretTotalX;
        }
        x += this.scrollOffset;
      }

      this.renderer.draw(g, content, x + 2, y + 1, 0);
      // The caret shows for blink counts 0 to 5; with highlightLetter the pending letter stays
      // highlighted through the rest of the cycle as well.
      if ((this.blinkCounter < 6)
          && ((this.flags & 8) != 0)) {
        drawCaret(g, x, y);
      } else if ((this.highlightLetter)
          && (this.multiTapIndex != 0)
          && (this.buffer.length() > 0))
        drawHighlight(g, x, y);
  }

  private void drawCaret(Graphics g, int x, int y) {
    g.setColor(this.labelColor);

    if (!this.highlightLetter) {
      g.drawLine(x + this.caretX + 1, y + 1, 
          x + this.caretX + 1, y + this.renderer.lineHeight + 1);
    } else {
      drawHighlight(g, x, y);
    }
  }

  /**
   * Fills a box in labelColor over the pending character and redraws that character in bgColor on
   * top, so it appears inverted; with nothing pending the box is 1 pixel wide at the caret.
   */
  private void drawHighlight(Graphics g, int x, int y) {
    g.setColor(this.labelColor);

    char[] highlightCharacter = new char[1];

    int charWidth = 1;
    boolean hasChar = false;
    if ((this.multiTapIndex != 0) && (this.buffer.length() > 0)) {
      if (this.cursorAfter)
        highlightCharacter[0] = this.buffer.charAt(this.caretPos - 1);
      else {
        highlightCharacter[0] = this.buffer.charAt(this.caretPos);
      }
      charWidth = this.renderer.measureWidth(new String(highlightCharacter));
      hasChar = true;
    }

    if (this.cursorAfter)
      g.fillRect(x + 2 + this.caretX - charWidth, y + 1, charWidth,
          this.renderer.lineHeight + 1);
    else {
      g.fillRect(x + 2 + this.caretX, y + 1, charWidth,
          this.renderer.lineHeight + 1);
    }

    if (hasChar) {
      this.renderer.color = this.bgColor;
      if (this.cursorAfter)
        this.renderer.draw(g, new String(highlightCharacter), x + 2
            + this.caretX - charWidth, y + 1, 0);
      else {
        this.renderer.draw(g, new String(highlightCharacter), x + 1 + this.caretX, 
            y + 1, 0);
      }

      this.renderer.color = this.labelColor;
    }
  }

  /**
   * Returns the text as drawn, masked with '*' for password type except the pending character.
   * Along the way it clamps caretPos to the text length and sets caretX to the width of the part
   * before the caret.
   */
  private String displayText() {
    String password;
    if (this.inputType == 1) {
      int len = this.buffer.length();
      char[] passwordDummy = new char[len];
      for (int i = 0; i < len; i++) {
        passwordDummy[i] = '*';
      }
      if (this.multiTapIndex > 0) {
        // the character being cycled sits before the caret when the caret is drawn after it
        int shown = this.cursorAfter ? this.caretPos - 1 : this.caretPos;
        passwordDummy[shown] = this.buffer.charAt(shown);
      }

      password = new String(passwordDummy);
    } else {
      password = this.buffer.toString();
    }

    if (this.caretPos > password.length()) {
      this.caretPos = password.length();
    }
    this.caretX = this.renderer.measureWidth(password.substring(0,
        this.caretPos));
    return password;
  }

  public final synchronized boolean handleKey(int key) {
    // Codes -1 to -5 are up, down, left, right and fire. Up and down drop focus in that direction
    // when navigation isn't taken, and left and right move the caret instead.
    switch (key) {
      case -1:
        if (!dispatchNavigation(UiComponent.NAV_UP))
          setFocused(false, UiComponent.NAV_UP);
        break;
      case -2:
        if (!dispatchNavigation(UiComponent.NAV_DOWN))
          setFocused(false, UiComponent.NAV_DOWN);
        break;
      case -3:
        if (!dispatchNavigation(UiComponent.NAV_LEFT))
          moveCaretLeft();
        break;
      case -4:
        if (!dispatchNavigation(UiComponent.NAV_RIGHT))
          moveCaretRight();
        break;
      case -5:
        fireOnClick();
	break;
	default:
      // Each press is handled once: keyPressed blocks further calls until onSelect receives the
      // same key. Every key is reported as consumed.
      if (!this.keyPressed) {
        handleMultiTap(key);

        this.lastKey = key;
        this.keyPressed = true;
      }
    }

    return true;
  }

  public final void onSelect(int key) {
    if (this.lastKey == key) {
      this.keyPressed = false;
    }
    this.keyRepeated = false;
  }

  private void moveCaretRight() {
    if (this.multiTapIndex > 0) {
      this.multiTapIndex = 0;
    }
    if (this.caretPos < this.buffer.length()) {
      this.caretPos += 1;
    }
    restartBlink();
  }

  private void moveCaretLeft() {
    if (this.multiTapIndex > 0) {
      this.multiTapIndex = 0;
    }
    if (this.caretPos > 0) {
      this.caretPos -= 1;
    }
    restartBlink();
  }

  /**
   * Inserts at the caret and steps past it; used for the space and for number-mode digits, which
   * are never pending.
   */
  private void insertChar(char c) {
    if (this.upperCase) {
      c = Character.toUpperCase(c);
    }
    if (this.caretPos < this.buffer.length())
      this.buffer.insert(this.caretPos, c);
    else {
      this.buffer.append(c);
    }
    this.caretPos += 1;

    restartBlink();
    notifyChange();
  }

  /**
   * Unlike insertChar, leaves caretPos unchanged, so the new pending character sits at caretPos;
   * handleMultiTap advances the caret itself when cursorAfter is set.
   */
  private void appendChar(char c) {
    if (this.upperCase) {
      c = Character.toUpperCase(c);
    }
    if (this.caretPos < this.buffer.length())
      this.buffer.insert(this.caretPos, c);
    else
      this.buffer.append(c);
    restartBlink();
    notifyChange();
  }

  /**
   * Overwrites the pending character, found at caretPos - 1 or at caretPos depending on
   * cursorAfter.
   */
  private void replaceChar(char c) {
    if (this.upperCase) {
      c = Character.toUpperCase(c);
    }
    if (this.cursorAfter)
      this.buffer.setCharAt(this.caretPos - 1, c);
    else {
      this.buffer.setCharAt(this.caretPos, c);
    }
    restartBlink();
    notifyChange();
  }

  /**
   * Restarts both the blink and the multi-tap timeout, so each edit gives 12 more ticks before a
   * commit. Flag bit 1 plus event 121 is the same pair shouldRepeat uses when the caret's
   * visibility flips.
   */
  private void restartBlink() {
    this.blinkCounter = 0;
    this.multiTapTicks = 0;
    this.flags |= 1;
    fireEvent((byte) 121, this);
  }

  private void setText(String str) {
    if (str.length() > this.maxChars) str = str.substring(0, this.maxChars);

    // Number fields keep only the parsed integer, and non-numeric text becomes "0". caretPos still
    // takes the original length. For "007" the buffer is "7" and caretPos is 3 until
    // displayText clamps it to 1.
    if (this.inputType == 2) {
      int number;
      try {
        number = Integer.parseInt(str);
      } catch (NumberFormatException nfe) {
        number = 0;
      }
      this.buffer.setLength(0);
      this.buffer.append(String.valueOf(number));
    } else {
      this.buffer.setLength(0);
      this.buffer.append(str);
    }
    this.caretPos = str.length();
  }

  public final boolean applyProperty(String name, Value value) {
    if (name.equals("value")) {
      // setText reads the current inputType and maxChars, so a value applied before type or
      // maxchars is neither parsed as a number nor cut to the later limit.
      setText(value.toString());
      return true;
    }if (name.equals("maxchars")) {
      try {
        // A value that toInt rejects keeps the old limit, and text that is already longer is not
        // trimmed.
        this.maxChars = value.toInt();
      } catch (NumberFormatException e) {
      }
      return true;
    }if (name.equals("type")) {
      // Number type forces alpha mode off; password and any other value keep multi-tap on.
      if (inputTypes[1].equals(value.toString())) {
        this.inputType = 1;
        this.alphaMode = true;
      } else if (inputTypes[2].equals(
          value.toString())) {
        this.inputType = 2;
        this.alphaMode = false;
      } else {
        this.inputType = 0;
        this.alphaMode = true;
      }
      return true;
    }if ("onchange".equals(name)) {
      this.extraText = value.toString();
      this.changeCommand = new MenuCommand(this.componentName,
          4, 0, ScriptEngine.parse(this.extraText), this.extraText, this);

      return true;
    }if ("isalphamode".equals(name)) {
      if (this.inputType != 2) {
        this.alphaMode = value.toBoolean();
      }
      return true;
    }if ("onclick".equals(name)) {
      this.extraText = value.toString();
      this.clickAction = new MenuCommand(this.componentName, 
          4, 0, ScriptEngine.parse(this.extraText), this.extraText, null);

      return true;
    }if (name.equals("bgimage")) {
      loadImage(value.toString(), false);
      return true;
    }if (name.equals("selectedbgimage")) {
      loadImage(value.toString(), true);
      return true;
    }if (name.equals("cursorlocation")) {
      this.cursorAfter = value.toString().equals("after");
      return true;
    }if (name.equals("highlightletter")) {
      this.highlightLetter = value.toBoolean();
      return true;
    }if (name.equals("cyclekey"))
    {
      boolean cycleKey = value.toBoolean();
      return true;
    }
    return super.applyProperty(name, value);
  }

  public final Value getOwnProperty(String name) {
    // Returns the real text, unmasked even for password fields.
    if (name.equals("value"))
      return new Value(this.buffer.toString());
    if ("isalphamode".equals(name))
      return new Value(this.alphaMode);
    if (name.equals("maxchars"))
      return new Value(this.maxChars);
    if (name.equals("type")) {
      return new Value(inputTypes[this.inputType]);
    }
    return super.getOwnProperty(name);
  }

  public final String getTypeName() {
    return "Input";
  }

  private void loadImage(String url, boolean selectedState) {
    if (url != null) {
      if (selectedState) {
        this.selectedBgImageUrl = url;
        Image img = AppController.instance.storage.loadImage(this.selectedBgImageUrl, 
            this, 1);

        // Keeps an image that dispatch already stored instead of overwriting it with this call's
        // result.
        synchronized (this.selectedLock) {
          if (this.selectedBgImage == null)
            this.selectedBgImage = img;
        }
      } else {
        this.bgImageUrl = url;
        synchronized (this.normalLock) {
          Image img = AppController.instance.storage.loadImage(url, this, 1);
          if (this.bgImage == null)
            this.bgImage = img;
        }
      }
    }
  }

  public final synchronized boolean shouldRepeat(long elapsedSinceRedraw) {
    this.blinkCounter += 1;
    this.multiTapTicks += 1;

    // The counter runs 0 to 12. A redraw is requested as it wraps to 0 and as it reaches 6, the
    // two points where the caret's visibility changes.
    if (this.blinkCounter > 12) {
      this.blinkCounter = 0;
      this.flags |= 1;
      fireEvent((byte) 121, this);
    } else if (this.blinkCounter == 6) {
      this.flags |= 1;
      fireEvent((byte) 121, this);
    }

    // Multi-tap timeout: 12 calls with no edit commit the pending character.
    if (this.multiTapTicks == 12) {
      this.multiTapTicks = 0;
      if (this.multiTapIndex > 0) {
        restartBlink();

        // A key still held gets one synthetic repeat through handleKey, which, with keyRepeated
        // set, replaces the pending letter by the key's digit before the commit below.
        if ((this.keyPressed) && (!this.keyRepeated)) {
          this.keyRepeated = true;
          this.keyPressed = false;
          handleKey(this.lastKey);

          this.keyPressed = true;
        }

        // Commit: in before mode the caret steps past the character, and in after mode it is
        // already there.
        if (!this.cursorAfter)
          this.caretPos += 1;
        this.multiTapIndex = 0;
      }
    }

    return super.shouldRepeat(elapsedSinceRedraw);
  }

  public final void dispatch(byte type, String url, Object payload) {
    switch (type) {
      // Type 3 carries a loaded image, which goes to each background whose url matches, so one url
      // can fill both.
      case 3:
        Image img = (Image) payload;
        synchronized (this.normalLock) {
          if (url.equals(this.bgImageUrl)) {
            this.bgImage = img;
            fireEvent((byte) 121, this);
          }
        }

        synchronized (this.selectedLock) {
          if (url.equals(this.selectedBgImageUrl)) {
            this.selectedBgImage = img;
            fireEvent((byte) 121, this);
          }
        }
    }
  }

  private void deleteChar() {
    // With nothing pending, this removes the character before the caret; with one pending, it
    // removes that character, which in before mode is allowed even at caretPos 0. For "ab" with
    // caretPos 2 and nothing pending, the result is "a" with caretPos 1.
    if (this.caretPos > 0 || this.multiTapIndex != 0) {
      if (this.multiTapIndex == 0) {
        this.caretPos -= 1;
      } else {
        if (this.cursorAfter)
          this.caretPos -= 1;
        this.multiTapIndex = 0;
      }
      this.buffer.deleteCharAt(this.caretPos);
      restartBlink();
      notifyChange();
    }
  }

  private void toggleUpperCase() {
    this.upperCase = (!this.upperCase);
  }

  public final void invoke(ModuleCommand method) {
    String func = method.method;

    if ("backspace".equals(func))
      deleteChar();
    else if ("cursorleft".equals(func))
      moveCaretLeft();
    else if ("cursorright".equals(func))
      moveCaretRight();
    else
      super.invoke(method);
  }

  private void notifyChange() {
    if (this.changeCommand != null)
      fireEvent((byte) 118, this.changeCommand);
  }

  private void fireOnClick()
  {
    if (this.clickAction != null)
      fireEvent((byte) 118, this.clickAction);
  }

  private void handleMultiTap(int key)
  {
    boolean spaceAvailable;
    if (this.alphaMode) {
      // With the buffer full, only another press of the key that owns the pending character is
      // allowed, since that replaces rather than adds; a refused key still commits what was
      // pending.
      spaceAvailable = (this.buffer.length() < this.maxChars) || ((this.multiTapIndex != 0) && (this.lastKey == key));

      if ((!spaceAvailable) && (this.multiTapIndex != 0)) {
        this.multiTapIndex = 0;
        if (!this.cursorAfter) {
          this.caretPos += 1;
        }
      }

      if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9) && (spaceAvailable)) {
        key -= Canvas.KEY_NUM0;
        // A different digit key commits the previous pending character before starting a new one.
        if ((this.lastKey != key + Canvas.KEY_NUM0) && (this.multiTapIndex > 0)) {
          this.multiTapIndex = 0;

          if (!this.cursorAfter) {
            this.caretPos += 1;
          }
        }

        boolean isNew = this.multiTapIndex == 0;
        this.multiTapIndex += 1;

        // Wraps after the last entry: key 2's row a, b, c, 2 has four entries, so a fifth press
        // gives 'a' again.
        if (this.multiTapIndex > KEY_CHARS[key].length) {
          this.multiTapIndex = 1;
        }

        // KEY_NUM0 is the code of '0', so this is the key's own digit; it is only used on the
        // held-key repeat from shouldRepeat.
        char ch = (char) (key + Canvas.KEY_NUM0);
        if (!this.keyRepeated)
        {
          ch = KEY_CHARS[key][(this.multiTapIndex - 1)];
        }

        // In after mode the caret moves past the new pending character, which leaves it at
        // caretPos - 1.
        if (isNew) {
          appendChar(ch);
          if (this.cursorAfter)
            this.caretPos += 1;
        } else {
          replaceChar(ch);
        }

      } else if ((key == Canvas.KEY_POUND) && (spaceAvailable)) {
        // '#' commits any pending character, then inserts a space at the caret.
        if (this.multiTapIndex != 0) {
          this.multiTapIndex = 0;
          if (!this.cursorAfter)
            this.caretPos += 1;
        }

        insertChar(' ');
      } else if (key == Canvas.KEY_STAR) {
        toggleUpperCase();
      } else if (key == -8) {
        deleteChar();
      }
    } else {
      // Number mode has no pending character: a digit key inserts its digit directly.
      spaceAvailable = this.buffer.length() < this.maxChars;
      if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9) && (spaceAvailable))
      {
        insertChar((char) key);
      } else if (key == -8)
        deleteChar();
    }
  }

  // Characters cycled through by each numeric key in multi-tap mode.
  private static final char[][] KEY_CHARS = { { '+', '0' },
      { '.', ',', '?', 33, '1' }, { 'a', 'b', 'c', '2' },
      { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
      { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
      { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
      { 'w', 'x', 'y', 'z', '9' } };
  private boolean highlightLetter;
}
