/*
 * A full-display page that holds child components, stores the page's event scripts and routes
 * keys, focus events and pointer gestures. applyProperty parses script source for load, redraw,
 * show, hide and resize as it arrives, and runOnShow and runOnHide run the stored show and hide
 * scripts on separate threads. Keys go first to softkey children, then to the container, then to
 * an optional keypad script function. Pointer input is a press, drag and release sequence that
 * shares the press fields: the press picks a target, drags classify a direction, and the release
 * fires a tap, long tap or stroke and resets those fields.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class PageScreen extends ScrollContainer {
   public MenuCommand onloadCommand;
   private String onloadCode;
   public String onredrawCode = "";
   public ParseNode onredrawScript = null;
   private String onshowCode = "";
   private ParseNode onshowScript = null;
   private String onhideCode = "";
   private ParseNode onhideScript = null;
   public String onresizeCode = "";
   public ParseNode onresizeScript = null;
   private String keypadHandlerCode = null;
   private boolean idle = false;
   public boolean fullScreen;
   private UiComponent pressedComponent;
   private long pressTime = 0L;
   private boolean dragged = false;
   private boolean gestureHandledByChild = false;
   private int gestureType = 0;
   private int pressX = -1;
   private int pressY = -1;

   public PageScreen() {
      this.componentName = "";
      UiComponent.resetIdCounter();
      this.fitToDisplay();
      // Clears bit 64, which handleEvent tests before scrolling a newly focused child into view.
      this.flags &= -65;
      this.fullScreen = GameScreen.getInstance().fullScreen;
   }

   /**
    * Takes the current display size, so it is run again whenever idle or fullscreen changes.
    */
   public final void fitToDisplay() {
      this.width = GameScreen.getInstance().getWidth();
      this.height = GameScreen.getInstance().getHeight();
      this.updateSize();
      this.flags |= 33554432;
      this.flags |= 67108864;
   }

   public final boolean applyProperty(String name, Value value) {
      if(name.equals("onload")) {
         this.onloadCode = value.toString();
         this.onloadCommand = new MenuCommand("", 4, 0, ScriptEngine.parse(this.onloadCode), this.onloadCode, this);
         return true;
      } else if(name.equals("onredraw")) {
         this.onredrawCode = value.toString();
         this.onredrawScript = ScriptEngine.parse(this.onredrawCode);
         return true;
      } else if(name.equals("onshow")) {
         this.onshowCode = value.toString();
         this.onshowScript = ScriptEngine.parse(this.onshowCode);
         return true;
      } else if(name.equals("onhide")) {
         this.onhideCode = value.toString();
         this.onhideScript = ScriptEngine.parse(this.onhideCode);
         return true;
      } else if(name.equals("onresize")) {
         this.onresizeCode = value.toString();
         this.onresizeScript = ScriptEngine.parse(this.onresizeCode);
         return true;
      } else if(name.equals("keypadhandler")) {
         this.keypadHandlerCode = value.toString();
         return true;
      } else if(name.equals("idle")) {
         // Event 122 fires only when the value actually changes and layout is not deferred; the
         // size is refreshed either way.
         boolean changed = this.idle != value.toBoolean();
         this.idle = value.toBoolean();
         if(!this.layoutDeferred && changed) {
            this.fireEvent((byte)122, this);
         }

         this.fitToDisplay();
         return true;
      } else if(name.equals("fullscreen")) {
         this.fullScreen = value.toBoolean();
         // While layout is deferred, the flag is only stored and the controller is not switched.
         if(!this.layoutDeferred) {
            AppController.instance.setFullScreen(this.fullScreen);
         }

         this.fitToDisplay();
         return true;
      } else {
         return super.applyProperty(name, value);
      }
   }

   public final Value getOwnProperty(String name) {
      if(name.equals("keypadhandler")) {
         return new Value(this.keypadHandlerCode);
      } else {
         Value result;
         if(name.equals("idle")) {
            if(this.idle) {
               result = Value.TRUE;
            } else {
               result = Value.FALSE;
            }

            return result;
         } else if(name.equals("fullscreen")) {
            if(this.fullScreen) {
               result = Value.TRUE;
            } else {
               result = Value.FALSE;
            }

            return result;
         } else {
            return super.getOwnProperty(name);
         }
      }
   }

   public final String getFocusPath() {
      if(this.focusedChild != null) {
         return this.focusedChild instanceof ComponentSource?((ComponentSource)this.focusedChild).getFocusPath():this.focusedChild.componentName;
      } else {
         return "";
      }
   }

   public final void invoke(ModuleCommand command) {
      String itemName;
      if("getfocuseditemname".equals(command.method)) {
         // The ui. prefix is added only to a non-empty path: "btn" becomes "ui.btn", while no
         // focus returns an empty string.
         if(!(itemName = this.getFocusPath()).equals("")) {
            itemName = new StringBuffer().append("ui.").append(itemName).toString();
         }

         command.result = new Value(itemName);
      } else {
         super.invoke(command);
      }
   }

   public final boolean handleKey(int keyCode) {
      int index = 0;

      UiComponent child;
      // Softkey children get the key first, in child order, and the first one that accepts it ends
      // handling.
      while(index < this.children.size()) {
         if((child = (UiComponent)this.children.elementAt(index)) instanceof Softkey && child.handleKey(keyCode)) {
            return true;
         }

         ++index;
      }

      // These six codes are refused here without reaching the container.
      if(keyCode != -30 && keyCode != -31 && keyCode != -32 && keyCode != -33 && keyCode != -43 && keyCode != -44) {
         if(super.handleKey(keyCode)) {
            return true;
         } else if((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) && this.keypadHandlerCode != null && ScriptEngine.getInstance().hasFunction(this.keypadHandlerCode)) {
            // Reached only for digits, star and pound, and only when the container ignored the key
            // and the named script function exists. The key code is passed as the single argument.
            Value[] args;
            (args = new Value[1])[0] = new Value(new Value(keyCode));
            ScriptEngine.getInstance().callFunction(this.keypadHandlerCode, args);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void handleEvent(UiComponent source, byte event, Object data) {
      // Events 121 and 4 (after its break) continue to the event 122 fired below the switch; every
      // other case returns on its own.
      switch(event) {
      case 2:
      case 118:
      case 124:
         this.fireEvent(event, data);
         return;
      case 3:
         // A child gained focus: set bit 8, fire event 124 with focusAction if one is set, record
         // the child, and, with bit 64 set, scroll it into view on each axis where it is hidden.
         this.flags |= 8;
         if(this.focusAction != null) {
            this.fireEvent((byte)124, this.focusAction);
         }

         this.focusedChild = source;
         if((this.flags & 64) != 0) {
            if(!this.isVisibleX(this.focusedChild)) {
               this.ensureVisible((byte)0, this.focusedChild);
            }

            if(!this.isVisibleY(this.focusedChild)) {
               this.ensureVisible((byte)1, this.focusedChild);
            }
         }

         this.fireEvent(event, null);
         return;
      case 4:
         boolean focused = false;
         // A child is losing focus. A nested container child first moves focus inside itself.
         // Then, if bit 8 is clear, the direction goes to setFocused; otherwise focus tries the
         // next or previous sibling and falls back to setFocused when none is left.
         if(source instanceof ScrollContainer && this.children.contains(source)) {
            this.moveFocus((Byte)data);
         }

         this.previousFocused = this.focusedChild;
         int focusIndex = this.children.indexOf(this.previousFocused);
         if(this.focusedChild == source) {
            this.focusedChild = null;
         }

         if(data == null) {
            this.setFocused(false, null);
         }

         if((this.flags & 8) == 0) {
            if((Byte)data == UiComponent.NAV_DOWN) {
               this.setFocused(focused, UiComponent.NAV_DOWN);
            } else if((Byte)data == UiComponent.NAV_UP) {
               this.setFocused(focused, UiComponent.NAV_UP);
            }

            return;
         }

         synchronized(this) {
            if(data instanceof Byte) {
               if((Byte)data == UiComponent.NAV_DOWN) {
                  if(!this.focusNext(focusIndex)) {
                     this.setFocused(focused, UiComponent.NAV_DOWN);
                  }
               } else if((Byte)data == UiComponent.NAV_UP && !this.focusPrevious(focusIndex)) {
                  this.setFocused(focused, UiComponent.NAV_UP);
               }
            }
            break;
         }
      case 119:
         synchronized(this) {
            // Relayout runs under the page lock, and then the scroll positions jump straight to
            // their targets.
            this.layoutChildren();
            this.measureContent();
            this.updateScrollbars();
         }

         this.flags |= 136314880;
         this.scrollY = this.targetScrollY;
         this.scrollX = this.targetScrollX;
         return;
      default:
         GameScreen.getInstance().handleEvent(source, event, data);
         return;
      case 121:
         this.flags |= 134217728;
      }

      this.fireEvent((byte)122, source);
   }

   public final String getTypeName() {
      return "Page";
   }

   public final void finishInit() {
      // Runs once: the flag is cleared first so a repeated call does nothing. Children finish
      // before this page does, and layout follows onReady.
      if(this.layoutDeferred) {
         this.layoutDeferred = false;

         for(int index = 0; index < this.children.size(); ++index) {
            ((UiComponent)this.children.elementAt(index)).finishInit();
         }

         this.onReady();
         this.updateSize();
         this.measureContent();
         this.updateScrollbars();
         this.layoutChildren();
      }
   }

   public final int getOrder() {
      return 0;
   }

   public final void pointerPressed(int x, int y) {
      this.gestureHandledByChild = false;
      UiComponent target;
      // A press outside every child targets the page itself.
      if((target = this.hitTest(x, y)) == null) {
         target = this;
      }

      this.pressedComponent = target;
      if(this.pressedComponent instanceof ScrollContainer) {
         // A press on a container's scrollbar claims the whole gesture, so drags and the release
         // go to that scrollbar and no focus change happens.
         this.gestureHandledByChild = ((ScrollContainer)this.pressedComponent).pressScrollbar(x, y);
      }

      if(!this.gestureHandledByChild && (this.pressedComponent.flags & 8) == 0) {
         this.pressedComponent.applyAttribute("focused", new Value(true));
      }

      this.pressTime = System.currentTimeMillis();
      this.pressX = x;
      this.pressY = y;
   }

   public final void pointerDragged(int x, int y) {
      if(this.gestureHandledByChild) {
         ((ScrollContainer)this.pressedComponent).dragScrollbar(x, y);
      } else {
         // Direction is always measured from the press point, and dragged stays set once any move
         // passes the threshold, even if the pointer comes back.
         this.gestureType = gestureDirection(this.pressX, this.pressY, x, y);
         if(this.gestureType != 0) {
            this.dragged = true;
         }

      }
   }

   public final void pointerReleased() {
      if(this.gestureHandledByChild) {
         ((ScrollContainer)this.pressedComponent).releaseScrollbar();
      } else {
         // Under 500 ms without a drag is a tap, 500 ms or more without a drag is a long tap, and
         // any drag is a stroke with the last direction seen.
         if(System.currentTimeMillis() - this.pressTime < 500L && !this.dragged) {
            this.pressedComponent.fireTapOrClick();
         } else if(!this.dragged) {
            this.pressedComponent.fireLongTap();
         } else {
            this.pressedComponent.fireStrokeByCode(this.gestureType);
         }

         // Only this path resets the gesture fields; after a scrollbar gesture, the next press
         // clears gestureHandledByChild.
         this.gestureHandledByChild = false;
         this.dragged = false;
         this.pressTime = 0L;
         this.pressX = -1;
         this.pressY = -1;
      }
   }

   // 0 below 10 pixels, else 1 left, 2 right, 3 up, 4 down
   private static final int gestureDirection(int startX, int startY, int endX, int endY) {
      // Ties go to the vertical check. For example, from (100,100) to (130,108) the horizontal
      // move of 30 wins and gives 2.
      int deltaX = endX - startX;
      int deltaY = endY - startY;
      if(Math.abs(deltaX) > Math.abs(deltaY)) {
         if(Math.abs(deltaX) <= 10) {
            return 0;
         } else {
            return deltaX > 0?2:1;
         }
      } else if(Math.abs(deltaY) <= 10) {
         return 0;
      } else {
         return deltaY > 0?4:3;
      }
   }

   public final void runOnShow() {
      // The script runs on a new thread, so this returns before the script finishes.
      if(this.onshowScript != null) {
         (new ScriptRunner(this, this, this.onshowScript, this.onshowCode)).start();
      }

   }

   public final void runOnHide() {
      if(this.onhideScript != null) {
         (new ScriptRunner(this, this, this.onhideScript, this.onhideCode)).start();
      }

   }
}
