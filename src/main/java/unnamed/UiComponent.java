/*
 * Base class for on-screen components. It holds geometry, colors, a flags bitmask and script
 * actions, and reports every state change through fireEvent to eventHandler. Attributes are
 * written by string key through applyAttribute and setProperty, where the subclass's applyProperty
 * gets first refusal, and read through getProperty, where built-in keys win. Percent and "*" sizes
 * are resolved against the container in updateSize. Anchored placement runs in layoutChildren only
 * after finishInit clears layoutDeferred. paintWithClip narrows the Graphics clip to the
 * component, calls the subclass's paintContent, then restores the caller's clip and translation.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class UiComponent implements UiElement {
	/**
	 * Shared by all instances and advanced only through the synchronized allocateId;
	 * resetIdCounter restarts numbering, so components created afterwards can repeat earlier
	 * names.
	 */
	public static int nextId=1;
	public String tagName;
	public String getTypeName() {return tagName;}
	
	public boolean widthSet=false;
	public boolean heightSet=false;
	
	// 2 focusable
	// 8 focused
	// 0x10 may take focus
	// 0x20 draws border
	// 0x200000 size not yet assigned; set on a container when a child's geometry changes
	// 0x400000 visible
	// 0x2000000 width is fixed
	// 0x4000000 height is fixed
	
	public int flags = 0x400000;
	public void show() {
		fireEvent((byte) 6, null);
	}
	public void hide() {
		fireEvent((byte) 5, null);
	}
	public TextRenderer renderer;
	public int height=-1, width=-1;
	public int x, y, repeatInterval;
	/**
	 * Evaluated at construction, so GameScreen.getInstance() must already return a screen with a
	 * rootPanel before any component is created.
	 */
	public ScrollContainer container = GameScreen.getInstance().rootPanel;
	public String componentName;
	/**
	 * 0xFFFFFFFF is the "no color" sentinel: painting skips a border, highlight or background
	 * whose color equals it. The default borderColor 0xFFFFFF is a real color, not the sentinel.
	 */
	public int borderColor=0xFFFFFF, highlightColor=0xFFFFFFFF, labelColor=0x000000;
	public int selectedLabelColor=0x000000, selectedBgColor=0xFFFFFFFF, bgColor=0xFFFFFFFF;
	public EventHandler eventHandler;
	public long lastRepeatTime;
	public String text=null;
	public MenuCommand clickAction, blurAction, focusAction;
	public MenuCommand tapAction, longTapAction;
	public MenuCommand strokeUpAction, strokeDownAction, strokeLeftAction, strokeRightAction;
	public MenuCommand upNavAction=null, downNavAction=null, leftNavAction=null, rightNavAction=null;
	public int screenX=0, screenY=0, screenRight=0, screenBottom=0;
	/**
	 * -1 means the value is not a percentage; for widthPercent and heightPercent, -2 means "*",
	 * fill from the position to the parent's far edge.
	 */
	public int specifiedXPercent=-1, specifiedYPercent=-1, widthPercent=-1, heightPercent=-1;
	public boolean xIsPercent=false, yIsPercent=false;
	public int parentHeight=0, parentWidth=0;
	
	public String extraText=null;
	/**
	 * dispatchNavigation and hasNavigation compare these with ==, so callers must pass these exact
	 * instances; an equal but separately created Byte never matches.
	 */
	public static final Byte NAV_UP = new Byte((byte)1),
	NAV_DOWN = new Byte((byte)2),
	NAV_LEFT = new Byte((byte)3),
	NAV_RIGHT = new Byte((byte)4);
	
	static {
		new Byte((byte) 5);
		new Boolean(true);
		new Boolean(false);
	}
	
	/**
	 * anchorMode 1 is no anchoring, 2 parent, 3 onsibling, 4 offsibling. An alignment of -1 is
	 * unset; anchorHAlign 0/1/2 is left/right/center and anchorVAlign 0/1/2 is top/middle/bottom.
	 */
	private int anchorMode = 1, anchorHAlign = -1, anchorVAlign = -1;
	
	/**
	 * An empty name means no key delegate; see dispatchKeyToDelegate.
	 */
	private String keyDelegateName="";
	
	private synchronized static int allocateId() {
		return nextId++;
	}
	public synchronized static void resetIdCounter() {
	    nextId=1;
	}
	/**
	 * While true, layoutChildren does nothing and updateSize does not call container.onReady;
	 * finishInit clears it once.
	 */
	public boolean layoutDeferred=true;
	public byte status=0;
	/**
	 * The x/y as last set or resolved from a percentage. computeAnchoredRect adds them to the
	 * anchor origin, so repeated layouts start from this base instead of compounding the
	 * previously moved x/y.
	 */
	private int anchorBaseX, anchorBaseY;
	
	/**
	 * Names come out as "skcomponent1", "skcomponent2" and so on. Bit 0x10 (may take focus) is
	 * set, but bit 2 (focusable) is not, so the component cannot be hit-tested until "focusable"
	 * is set true.
	 */
	public UiComponent() {
		componentName = "skcomponent" + allocateId();
		flags |= 1;
		flags |= 0x10; // default to active
		eventHandler = GameScreen.getInstance();
	}
	/**
	 * Strips a leading "##" or "#" and parses the rest in base 16, so "#FF0000" gives 0xFF0000. A
	 * null or empty string, or a parse failure such as an eight-digit "FFFFFFFF" that exceeds int
	 * range, leaves the 0xFFFFFFFF sentinel.
	 */
	public static final int parseHexColor(String s) {
		int c = 0xFFFFFFFF;
		if (s != null && s.length() > 0) {
			String cs;
			if (s.startsWith("##")) {
				cs = s.substring(2);
			} else if (s.startsWith("#")) {
				cs = s.substring(1);
			} else {
				cs = s;
			}
			try {
				c = Integer.parseInt(cs, 16);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return c;
	}
	/**
	 * Case-insensitive match against true, yes, y, 1 and t; any other text is false, and a null
	 * argument throws.
	 */
	public static final boolean parseBoolean(String arg) {
		return (arg.toLowerCase().equals("true") || arg.toLowerCase().equals("yes") || arg.toLowerCase().equals("y") || arg.toLowerCase().equals("1") || arg.toLowerCase().equals("t"));
	}
	/**
	 * screenX/Y/Right/Bottom record the absolute rectangle from this paint; hitTest relies on
	 * them, so they are stale until the component is painted again.
	 */
	public final void paintWithClip(Graphics g, int adx, int ady) {
		if((flags & 0x400000) == 0x400000) {
			int cx = g.getTranslateX(), cy = g.getTranslateY();
			// The clip is reported relative to the current translation; adding cx/cy makes it
			// absolute so it compares with screenX/screenY.
			int o_cx = g.getClipX(), o_cy = g.getClipY();
			o_cx += cx;
			o_cy += cy;
			int o_cw = g.getClipWidth(), o_ch = g.getClipHeight();
			screenX = x+adx+cx;
			screenY = y+ady+cy;
			screenRight = screenX+width;
			screenBottom = screenY+height;
			
			// A component wholly outside the clip returns before touching the Graphics, so its
			// clip and translation stay unchanged. The strict comparisons still paint one that
			// only touches an edge.
			if (screenX > (o_cx+o_cw)) {
				return;
			} else if (screenY > (o_cy+o_ch)) {
				return;
			} else if (screenBottom < o_cy) {
				return;
			} else if (screenRight < o_cx) {
				return;
			} else {
				int nx, ny, nw, nh;
				
				// With the unsized bit set, a -1 dimension is filled from the clip as clip size
				// minus clip origin; for example, clip x 10 and width 200 give width 190.
				if ((flags & 0x200000) != 0) {
					if (width == -1) {
						width = o_cw-o_cx;
					}
					if (height == -1) {
						height = o_ch - o_cy;
					}
				}
				
				nx = screenX;
				ny = screenY;
				nw = width;
				nh = height;
				// Vertical clipping, for a clip at y 0 with height 100: a component at screenY -20
				// and height 50 gets ny 0 and nh 30; one at screenY 80 and height 50 gets nh
				// 50-(130-100)=20; one taller than the clip and not caught above is clamped to the
				// clip.
				if (ny < o_cy && nh <= o_ch) {
					nh = height - (o_cy - ny);
					ny = o_cy;
				} else if (ny+height > o_cy+o_ch && screenY > o_cy) {
					nh = height-(ny+height-(o_cy+o_ch));
				} else if (height > o_ch){
					ny = o_cy;
					nh = o_ch;
				}
				
				if (nx < o_cx && nw <= o_cw) {
					nw =width- (o_cx - nx);
					nx = o_cx;
				} else if (nx+width > o_cx+o_cw && screenX > o_cx) {
					nw = width - (nx+width- (o_cx+o_cw));
				} else if (width > o_cw){
					nx = o_cx;
					nw = o_cw;
				}
				
				// setClip works in translated coordinates, so the translation is undone first. The
				// clip is then set absolutely, and the origin moves to the component's x/y, so
				// paintContent draws relative to the component plus adx/ady.
				g.translate(-cx,-cy);
				g.setClip(nx, ny, nw, nh);
				g.translate(x+cx,y+cy);
				
				paintContent(g, adx, ady);
				// The highlight wins over the border: it needs a non-sentinel highlightColor and
				// focus (8) combined with either the border bit 0x20 or bit 0x1000. Otherwise the
				// border is drawn when 0x20 is set and borderColor is not the sentinel.
				if (highlightColor != 0xFFFFFFFF && (((flags&0x28)==0x28) || (flags&0x1008)==0x1008)) {
					g.setColor(highlightColor);
					g.drawRect(0+adx,0+ady,width-1,height-1);
				} else if ((flags&0x20)!=0 && borderColor != 0xFFFFFFFF) {
					g.setColor(borderColor);
					g.drawRect(0+adx,0+ady,width-1,height-1);
				}
				flags |= 0x1000000;
				if (flags == 0)flags &= ~1;
				// Resetting to zero translation before restoring the absolute clip, then the
				// original translation, returns the Graphics exactly as received, so siblings
				// painted afterwards are unaffected.
				g.translate(-g.getTranslateX(),-g.getTranslateY());
				g.setClip(o_cx,o_cy,o_cw,o_ch);
				g.translate(cx,cy);
			}
		}
	}
	public abstract void paintContent(Graphics g, int dx, int dy);
	/**
	 * When focused, selectedBgColor is used, falling back to bgColor if only bgColor is set; when
	 * unfocused, only bgColor is used. Nothing is drawn if the needed color is the sentinel. The
	 * rectangle is drawn at the caller's current translation.
	 */
	public void paintBackground(Graphics g, int adx, int ady) {
		if (bgColor == 0xFFFFFFFF && selectedBgColor == 0xFFFFFFFF) return;
		if ((flags&0x8) != 0) {
			if (selectedBgColor == 0xFFFFFFFF && bgColor != 0xFFFFFFFF) {
				g.setColor(bgColor);
			} else {
				g.setColor(selectedBgColor);
			}
		} else {
			if (bgColor == 0xFFFFFFFF) return;
			g.setColor(bgColor);
		}
		g.fillRect(adx, ady, width, height);
		
	}
	public abstract boolean handleKey(int keyCode);
	public void onSelect(int keyCode) {}
	/**
	 * On focus the bit is set before event 3 and the focusAction (event 124) fire. On blur the
	 * blurAction fires first and event 4 last, after the bit is cleared. direction may be null.
	 */
	public void setFocused(boolean focused, Byte direction) {
		if (focused) {
			flags |= 0x08;
			fireEvent((byte) 3, direction);
			
			if (focusAction != null) {
				fireEvent((byte) 124, focusAction);
			}
		} else {
			flags &= ~0x08;
			if (blurAction != null) {
				fireEvent((byte) 124, blurAction);
			}
			
			fireEvent((byte) 4, direction);
		}
	}
	public String toString() {
		return componentName;
	}
	public UiComponent findChild(String name) {
		return null;
	}
	/**
	 * Returns true at most once per interval, and only with bit 4 set and a nonzero interval. For
	 * example, with interval 200 and lastRepeatTime 1000, time 1200 gives false and 1201 gives
	 * true, moving lastRepeatTime to 1201.
	 */
	public boolean shouldRepeat(long time) {
		if ((flags&4)!=0) {
			if (repeatInterval == 0) {
				return false;
			} else {
				if ((time - lastRepeatTime) > repeatInterval) {
					lastRepeatTime = time;
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Height comes first in the arguments. The unsized bit is cleared even when both axes are
	 * fixed. Each axis changes only if its fixed bit is clear, and events 119 then 121 fire only
	 * when a value actually changed.
	 */
	public final void setSize(int newHeight, int newWidth) {
		flags &= ~0x200000;
		if ((flags & 0x2000000) != 0 && (flags & 0x4000000) != 0) {
			return;
		}
		if (newHeight != height || newWidth != width) {
			boolean changed = false;
			synchronized (this) {
				if ((flags & 0x4000000) == 0 && newHeight != height) {
					height = newHeight;
					changed = true;
				}
				if ((flags & 0x2000000) == 0 && newWidth != width) {
					width = newWidth;
					changed = true;
				}
			}
			if (changed) {
				fireEvent((byte) 119, null);
				fireEvent((byte) 121, null);
			}
		}
	}
	/**
	 * Event 2 fires before and after the change; fireEvent makes the container re-layout when the
	 * key is x, y, w or h. The container is marked for resizing (0x200000) and with 0x10000000.
	 */
	public final void applyAttribute(String key, Value value) {
		fireEvent((byte) 2, key);
		setProperty(key, value);
		if (container != null) {
			container.flags |= 0x200000;
			container.flags |= 0x10000000;
		}
		onReady();
		fireEvent((byte) 2, key);
	}
	
	public void onReady() {
		if (layoutDeferred) {
			return;
		}
	}
	/**
	 * Repositions this component itself, changing only x/y and never the size. With no container,
	 * while layoutDeferred is true, or when mode 3 or 4 finds no sibling, nothing moves.
	 */
	public void layoutChildren() {
		if (container != null && !layoutDeferred) {
			switch(anchorMode) {
			case 1: {
				return;
			}
			case 2:{
				// Parent mode aligns inside the container's rectangle with its origin taken as
				// 0,0.
				int[] x1 = new int[] {x,y,width, height};
				int[] x2 = new int[] {0,0, container.width, container.height};
				int[] res = computeAnchoredRect(x1,anchorHAlign, anchorVAlign, x2);
				x = res[0];
				y = res[1];
				return;
			}
			case 3:{
				int[] x1 = new int[] {x,y,width, height};
				// Onsibling mode aligns within the rectangle of the component returned by
				// container.getSibling(this, -1).
				UiComponent siblng=container.getSibling(this, -1);
				if (siblng != null) {
					int[] x2 = new int[] {siblng.x,siblng.y, siblng.width, siblng.height};
					int[] res = computeAnchoredRect(x1,anchorHAlign, anchorVAlign, x2);
					x = res[0];
					y = res[1];
					return;
				}
				return;
			}
			case 4:{
				int[] x1 = new int[] {x,y,width, height};
				UiComponent siblng=container.getSibling(this, -1);
				if (siblng != null) {
					int[] x2 = new int[] {siblng.x,siblng.y, siblng.width, siblng.height};
					// Offsibling mode places the component just below that sibling, top-aligned,
					// when a horizontal alignment is set. Otherwise it places it just right of the
					// sibling, left-aligned, using the vertical alignment.
					if (anchorHAlign != -1) {
						x2[1] = siblng.y + siblng.height;
						int[] res = computeAnchoredRect(x1,anchorHAlign,0, x2);
						x = res[0];
						y = res[1];
						return;
					}
					x2[0] = siblng.x + siblng.width;
					int[] res = computeAnchoredRect(x1,0,anchorVAlign, x2);
					x = res[0];
					y = res[1];
					return;
				}
				return;
			}
			
			}
		}
	}
	/**
	 * xy is {x, y, w, h} and anchor is an {x, y, w, h} rectangle. A zero-size component is forced
	 * to 0,0. Otherwise the result starts at anchorBase plus the anchor origin. Alignment pairs
	 * not listed, including any -1, leave that starting point.
	 */
	private final int[] computeAnchoredRect(int[] xy,int halgn, int valgn, int[] anchor) {
		int[] outp = new int[] {xy[0], xy[1]};
		if (xy[2] == 0 && xy[3] == 0) {
			outp[0] = 0;
			outp[1] = 0;
			return outp;
		}
		outp[0] = anchorBaseX+anchor[0];
		outp[1] = anchorBaseY + anchor[1];
		if (valgn == 0 && halgn == 0) {
		} else if (valgn == 0 && halgn == 2) {
			// For an anchor width of 100 and a component width of 30: (100>>1)-(30>>1) = 50-15 =
			// 35.
			outp[0] += (anchor[2]>>1) - (xy[2] >> 1);
		} else if (valgn == 0 && halgn == 1) {
			outp[0] += anchor[2] - xy[2];
		} else if (valgn == 1 && halgn == 0) {
			outp[1] += (anchor[3] - xy[3])>>1;
		} else if (valgn == 1 && halgn == 2) {
			// Subtraction binds tighter than >>, so this halves the difference: (100-30)>>1 = 35.
			// For odd sizes it can differ by one from the form at the center/top case.
			outp[0] += anchor[2] - xy[2] >> 1;
			outp[1] += (anchor[3] - xy[3])>>1;
		} else if (valgn == 1 && halgn == 1) {
			outp[0] += anchor[2] - xy[2];
			outp[1] += (anchor[3] - xy[3])>>1;
		} else if (valgn == 2 && halgn == 0) {
			outp[1] += anchor[3] - xy[3];
		} else if (valgn == 2 && halgn == 1) {
			outp[0] += anchor[2] - xy[2];
			outp[1] += anchor[3] - xy[3];
		} else if (valgn == 2 && halgn == 2) {
			outp[0] += anchor[2] - xy[2] >> 1;
			outp[1] += anchor[3] - xy[3];
		}
		return outp;
	}
	
	/**
	 * If the subclass's applyProperty returns true, none of the built-in keys below are applied.
	 */
	public final void setProperty(String key, Value value) {
		if(!applyProperty(key, value)) {
			if ("x".equals(key)) {
				setX(value);
			} else if ("y".equals(key)) {
				setY(value);
			} else if ("h".equals(key)) {
				setHeight(value);
			} else if ("w".equals(key)) {
				setWidth(value);
			} else if ("name".equals(key)) {
				componentName = value.toString();
			} else if ("focused".equals(key)) {
				// Before focusing, the currently focused component is unfocused through
				// applyAttribute, so its blur events fire first. A NullPointerException from that
				// lookup is swallowed and focusing proceeds.
				boolean f = value.toBoolean();
					if (f) {
						try {
							UiComponent fcd = GameScreen.getInstance().getFocusedComponent();
							if (fcd != null) {
								fcd.applyAttribute("focused", Value.FALSE);
							}
						}
						catch (NullPointerException e) {
						}
					}
					
					
					setFocused(f, null);
			} else if ("selectedlabelcolor".equals(key) || "selectedtextcolor".equals(key)) {
				selectedLabelColor = parseColor(value);
			} else if ("selectedbgcolor".equals(key)) {
				selectedBgColor = parseColor(value);
			} else if ("labelcolor".equals(key) || "textcolor".equals(key)) {
				labelColor = parseColor(value);
			} else if ("bgcolor".equals(key)) {
				bgColor = parseColor(value);
			} else if ("bordercolor".equals(key)) {
				// Setting a border color also turns on the border bit 0x20.
				flags |= 0x20;
				borderColor = parseColor(value);
			} else if ("onblur".equals(key)) {
				// Script text is parsed immediately into a MenuCommand bound to this component; a
				// null string clears the action. The tap and stroke keys further down have no such
				// null check.
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					blurAction = new MenuCommand("onblur", 4, 0, child, value.toString(), this);
				} else {
					blurAction = null;
				}
			} else if ("onfocus".equals(key)) {
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					focusAction = new MenuCommand("onfocus", 4, 0, child, value.toString(), this);
				} else {
					focusAction = null;
				}
			} else if ("focusable".equals(key) || "enabled".equals(key)) {
				// false always clears focusable; true sets it only if the component may take focus
				// (0x10).
				if (!value.toBoolean()) {
					flags &= ~2;
				} else if ((flags&0x10) != 0){
					flags |= 0x2;
				}
			} else if ("visible".equals(key)) {
				if (value.toBoolean()) {
					flags |= 0x400000;
				} else {
					flags &= ~0x400000;
				}
			} else if ("upnavigation".equals(key)) {
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					upNavAction = new MenuCommand("", 4, 0, child, value.toString(), this);
				} else {
					upNavAction = null;
				}
			} else if ("downnavigation".equals(key)) {
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					downNavAction = new MenuCommand("", 4, 0, child, value.toString(), this);
				} else {
					downNavAction = null;
				}
			} else if ("leftnavigation".equals(key)) {
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					leftNavAction = new MenuCommand("", 4, 0, child, value.toString(), this);
				} else {
					leftNavAction = null;
				}
			} else if ("rightnavigation".equals(key)) {
				if (value.toString() != null) {
					ParseNode child = ScriptEngine.parse(value.toString());
					rightNavAction = new MenuCommand("", 4, 0, child, value.toString(), this);
				} else {
					rightNavAction = null;
				}
			} else if ("anchorto".equals(key)) { // parent offsibling onsibling
				// Unrecognized anchor targets fall back to mode 1 (no anchoring); unrecognized
				// alignments below become 0 (left or top).
				if (value.toString().equals("parent")) {
					anchorMode = 2;
				} else if (value.toString().equals("onsibling")) {
					anchorMode = 3;
				} else if (value.toString().equals("offsibling")) {
					anchorMode = 4;
				} else {
					anchorMode=1;
				}
			} else if ("anchorhalign".equals(key)) {
				if (value.toString().equals("right")) {
					anchorHAlign=1;
				} else if (value.toString().equals("center")) {
					anchorHAlign=2;
				} else {
					anchorHAlign=0;
				}
			} else if ("anchorvalign".equals(key)) {
				if (value.toString().equals("bottom")) {
					anchorVAlign=2;
				} else if (value.toString().equals("middle")) {
					anchorVAlign=1;
				} else {
					anchorVAlign=0;
				}
			} else if ("keydelegate".equals(key)) {
				keyDelegateName=value.toString();
			} else if ("ontap".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				tapAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			}
			else if ("onlongtap".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				longTapAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			}
			else if ("onstrokeup".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				strokeUpAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			}
			else if ("onstrokedown".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				strokeDownAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			}
			else if ("onstrokeleft".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				strokeLeftAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			}
			else if ("onstrokeright".equals(key)) {
				ParseNode child = ScriptEngine.parse(value.toString());
				strokeRightAction = new MenuCommand(componentName, 4, 0, child, value.toString(), this);
			} else {
				// nodeName is accepted silently; every other unknown key is reported.
				if ("nodeName".equals(key))return;
				warnUnknownAttribute(key);
			}
		}
	}

	/**
	 * Prints to standard output and also fires error event 123 with an ErrorInfo of kind 2.
	 */
	public final void warnUnknownAttribute(String key) {
		System.out.println("ATTRIBUTE: "+ key + " IS NOT DECLARED FOR "+ componentName);
		fireEvent((byte) 123, new ErrorInfo(key, getTypeName(), 2));
	}
	public final void setX(Value value) {
		// A type-2 value containing "%" keeps all but its last character as the percentage ("50%"
		// gives 50); x itself is resolved by updateSize. anchorBaseX is recorded after that
		// resolution.
		if (value.getType() == 2                                                      && value.toString().indexOf("%") > -1) {
			specifiedXPercent = Integer.parseInt(value.toString().substring(0, value.toString().length()-1));
			xIsPercent=true;
		} else{
			xIsPercent=false;
			x = value.toInt();
		}
		
		updateSize();
		if (container != null) {
			container.flags |= 0x200000;
		}
		anchorBaseX = x;
	}
	public final void setY(Value value) {
		// Same handling as setX, applied to the vertical axis and anchorBaseY.
		if (value.getType() == 2                                                      && value.toString().indexOf("%") > -1) {
			specifiedYPercent = Integer.parseInt(value.toString().substring(0, value.toString().length()-1));
			yIsPercent=true;
		} else{
			yIsPercent=false;
			y = value.toInt();
		}
		updateSize();
		if (container != null) {
			container.flags |= 0x200000;
		}
		anchorBaseY = y;
	}
	public void setWidth(Value value) {
		// A percentage or "*" leaves width unchanged until updateSize resolves it. A plain value
		// below zero marks the width as not set.
		if (value.getType() == 2                                                      && value.toString().indexOf("%") > -1) {
			widthPercent = Integer.parseInt(value.toString().substring(0, value.toString().length()-1));
			widthSet = false;
		} else if (value.getType() == 2 && value.toString().indexOf("*") > -1 && value.toString().length() == 1) {
			widthPercent = -2;
			widthSet = false;
		} else {
			widthPercent = -1;
			width = value.toInt();
			if (width >= 0) {
				widthSet = true;
			} else {
				widthSet = false;
			}
		}
		updateSize();
		if (container != null) {
			container.flags |= 0x200000;
		}
	}
	public void setHeight(Value value) {
		// Same rules as setWidth, applied to height, heightPercent and heightSet.
		if (value.getType() == 2                                                      && value.toString().indexOf("%") > -1) {
			heightPercent = Integer.parseInt(value.toString().substring(0, value.toString().length()-1));
			heightSet = false;
		} else if (value.getType() == 2 && value.toString().indexOf("*") > -1 && value.toString().length() == 1) {
			heightPercent = -2;
			heightSet = false;
		} else {
			heightPercent = -1;
			height = value.toInt();
			if (height >= 0) {
				heightSet = true;
			} else {
				heightSet = false;
			}
		}
		updateSize();
		if (container != null) {
			container.flags |= 0x200000;
		}
	}
	public abstract boolean applyProperty(String key, Value val);
	public abstract Value getOwnProperty(String key);
	public Node lookupObject(String id) {
		return null;
	}
	/**
	 * Built-in keys are checked before getOwnProperty, unlike setProperty where the subclass goes
	 * first. Navigation, focus and blur keys return null when unset, while click, tap and stroke
	 * keys return an empty string.
	 */
	public final Value getProperty(String key) {
		if ("x".equals(key)) {
			return new Value(x);
		}
		if ("y".equals(key)) {
			return new Value(y);
		}
		if ("name".equals(key)) {
			return new Value(componentName);
		}
		if ("focused".equals(key)) {
			if((flags & 0x8) != 0) {
				return new Value(true);
			} else {
				return new Value(false);
			}
		}
		if ("selectedlabelcolor".equals(key)) {
			return new Value(selectedLabelColor);
		}
		if ("selectedbgcolor".equals(key)) {
			return new Value(selectedBgColor);
		}
		if ("labelcolor".equals(key)) {
			return new Value(labelColor);
		}
		if ("bgcolor".equals(key)) {
			return new Value(bgColor);
		}
		if ("h".equals(key)) {
			return new Value(height);
		}
		if ("w".equals(key)) {
			return new Value(width);
		}
		if ("onclick".equals(key)) {
			if (clickAction != null) {
				return new Value(clickAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("ontap".equals(key)) {
			if (tapAction != null) {
				return new Value(tapAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("onlongtap".equals(key)) {
			if (longTapAction != null) {
				return new Value(longTapAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("onstrokeup".equals(key)) {
			if (strokeUpAction != null) {
				return new Value(strokeUpAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("onstrokedown".equals(key)) {
			if (strokeDownAction != null) {
				return new Value(strokeDownAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("onstrokeleft".equals(key)) {
			if (strokeLeftAction != null) {
				return new Value(strokeLeftAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("onstrokeright".equals(key)) {
			if (strokeRightAction != null) {
				return new Value(strokeRightAction.onClick);
			} else {
				return new Value("");
			}
		}
		if ("focusable".equals(key) || "enabled".equals(key)) {
			if((flags & 0x2) != 0) {
				return new Value(true);
			} else {
				return new Value(false);
			}
		}
		if ("upnavigation".equals(key)) {
			if (upNavAction == null) {
				return null;
			}
			return new Value(upNavAction.onClick);
		}
		if ("downnavigation".equals(key)) {
			if (downNavAction == null) {
				return null;
			}
			return new Value(downNavAction.onClick);
		}
		if ("leftnavigation".equals(key)) {
			if (leftNavAction == null) {
				return null;
			}
			return new Value(leftNavAction.onClick);
		}
		if ("rightnavigation".equals(key)) {
			if (rightNavAction == null) {
				return null;
			}
			return new Value(rightNavAction.onClick);
		}
		if ("specifiedx".equals(key)) {
			// The "specified" keys return what was set rather than the live value: the percentage
			// string, or anchorBaseX when anchored, since layoutChildren overwrites x.
			if (xIsPercent) {
				return new Value(specifiedXPercent+"%");
			} else {
				if (anchorMode != 1) {
					return new Value(anchorBaseX);
				}
				return new Value(x);
			}
		}
		if ("specifiedy".equals(key)) {
			if (yIsPercent) {
				return new Value(specifiedYPercent+"%");
			} else {
				if (anchorMode != 1) {
					return new Value(anchorBaseY);
				}
				return new Value(y);
			}
		}
		if ("specifiedw".equals(key)) {
			// Returns "*", "N%" or the pixel width, depending on how the width was set.
			if (widthPercent == -2) {
				return new Value("*");
			} else if (widthPercent != -1) {
				return new Value(widthPercent+"%");
			} else {
				return new Value(width);
			}
		}
		if ("specifiedh".equals(key)) {
			if (heightPercent == -2) {
				return new Value("*");
			} else if (heightPercent != -1) {
				return new Value(heightPercent+"%");
			} else {
				return new Value(height);
			}
		}
		if ("visible".equals(key)) {
			if ((flags & 0x400000) != 0) {
				return Value.TRUE;
			} else {
				return Value.FALSE;
			}
		}
		if ("anchorto".equals(key)) { // parent offsibling onsibling
			if (anchorMode == 2) {
				return new Value("parent");
			} else if (anchorMode == 3) {
				return new Value("onsibling");
			} else if (anchorMode == 4) {
				return new Value("offsibling");
			} else {
				return new Value("");
			}
		}
		if ("anchorhalign".equals(key)) {
			if (anchorHAlign == 1) {
				return new Value("right");
			} else if (anchorHAlign == 2) {
				return new Value("center");
			} else {
				return new Value("left");
			}
		}
		if ("anchorvalign".equals(key)) {
			if (anchorVAlign == 2) {
				return new Value("bottom");
			} else if (anchorVAlign == 1) {
				return new Value("middle");
			} else {
				return new Value("top");
			}
		}
		if ("onfocus".equals(key)) {
			if (focusAction == null) {
				return null;
			}
			return new Value(focusAction.onClick);
		}
		if ("onblur".equals(key)) {
			if (blurAction == null) {
				return null;
			}
			return new Value(blurAction.onClick);
		}
		if ("bordercolor".equals(key)) {
			return new Value(borderColor);
		}
		if ("textcolor".equals(key)) {
			return new Value(labelColor);
		}
		
		if ("keydelegate".equals(key)) {
			return new Value(keyDelegateName);
		}
		if ("nodeName".equals(key)) {
			return new Value(getTypeName());
		}
		
		// Subclass properties come next, then named child objects wrapped in a Value. A miss fires
		// error event 123 and returns null.
		Value v = getOwnProperty(key);
		if (v != null) {
			return v;
		} else {
			Node nd = lookupObject(key);
			if (nd != null) {
				return new Value(nd);
			} else {
				fireEvent((byte) 123, new ErrorInfo(key, getTypeName(), 2));
			}
			return null;
		}
	}
	/**
	 * Integer arithmetic truncates: percentOf(240, 33) = 7920/100 = 79.
	 */
	public static int percentOf(int val, int by) {
		return val * by / 100;
	}
	/**
	 * A component without a container is resolved only if it is a PageScreen, which then uses the
	 * screen size.
	 */
	public void updateSize() {
		if (container == null && !(this instanceof PageScreen)) {
			return;
		} else {
			updateParentSize();
			
			// x and y are resolved before the sizes, so "*" uses the new position. For example,
			// with parentWidth 240 and x 40 the width becomes 200. A negative result marks the
			// size as not set.
			if (xIsPercent) {
				x = percentOf(parentWidth, specifiedXPercent);
				anchorBaseX=x;
			}
			
			if (yIsPercent) {
				y = percentOf(parentHeight, specifiedYPercent);
				anchorBaseY=y;
			}
			
			if (widthPercent > -1) {
				width = percentOf(parentWidth, widthPercent);
				if (width < 0) {
					widthSet = false;
				} else {
					widthSet = true;
				}
			} else if (widthPercent == -2)  {
				width = parentWidth -x;
				if (width < 0) {
					widthSet = false;
				} else {
					widthSet = true;
				}
			}
			if (heightPercent > -1) {
				height = percentOf(parentHeight, heightPercent);
				if (height < 0) {
					heightSet = false;
				} else {
					heightSet = true;
				}
			} else if (heightPercent == -2) {
				height = parentHeight -y;
				if (height < 0) {
					heightSet = false;
				} else {
					heightSet = true;
				}
			}
			// The container is told to react only after initialization has finished.
			if (!layoutDeferred && container != null) {
				container.onReady();
			}
		}
	}
	
	/**
	 * Removing a focused component blurs it first, so its blur action and event 4 still fire.
	 * Sizes are then recomputed against the new parent.
	 */
	public void setContainer(ScrollContainer container) {
		if (container == null && (flags&0x8) != 0) {
			setFocused(false, null);
		}
		this.container = container;
		updateSize();
	}
	
	public final void updateParentSize() {
		if (this.container != null) {
			parentHeight = container.height ;
			parentWidth = container.width;
		} else {
			parentHeight = GameScreen.getInstance().getHeight();
			parentWidth = GameScreen.getInstance().getWidth();
		}
	}
	/**
	 * An empty type-2 value gives the sentinel, and a type-2 value starting with "#" is parsed as
	 * hex. Everything else goes through toInt.
	 */
	public static final int parseColor(Value s) {
		if (s.getType() == 2 && s.toString().length() == 0) {
			return 0xFFFFFFFF;
		} else if (s.getType() == 2 && s.toString().startsWith("#")) {
			return parseHexColor(s.toString());
		} else {
			return s.toInt();
		}
	}
	public Node unwrap() {
		return this;
	}
	public final String getName() {
		return componentName;
	}
	public final Enumeration propertyNames() {
		return null;
	}
	/**
	 * The delegate is looked up by name and focused through applyAttribute, which unfocuses this
	 * or any other focused component, before the key is forwarded. Any exception, such as a failed
	 * cast, yields false.
	 */
	public final boolean dispatchKeyToDelegate(final int key) {
		if (keyDelegateName != null) {
			if (!keyDelegateName.equals("")) {
				try {
					final UiComponent delegate = (UiComponent)GameScreen.getInstance().getScreen(keyDelegateName);
					delegate.applyAttribute("focused", Value.TRUE);
					return delegate.handleKey(key);
				}
				catch (Exception e) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Runs once: later calls do nothing because layoutDeferred stays false.
	 */
	public void finishInit() {
		if (layoutDeferred) {
			layoutDeferred=false;
			onReady();
		}
	}
	public int getOrder() {
		return 1;
	}
	
	public final void fireClick() {
		if (clickAction != null) {
			fireEvent((byte) 118, clickAction);
		}
	}
	
	private void fireTap() {
		if (tapAction != null) {
			fireEvent((byte) 118, tapAction);
		}
	}
	
	/**
	 * A tap action takes precedence; the click action runs only when no tap action is set.
	 */
	public final void fireTapOrClick() {
		if (tapAction != null) {
			fireTap();
		} else {
			fireClick();
		}
	}
	
	public final void fireLongTap() {
		if (longTapAction != null) {
			fireEvent((byte) 118, longTapAction);
		}
	}
	
	/**
	 * Stroke codes differ from the NAV constants: here 1 is left, 2 right, 3 up and 4 down. Other
	 * codes are ignored.
	 */
	public final void fireStrokeByCode(int code) {
		switch(code) {
			case 1: {
				fireStrokeLeft();
				return;
			}
			case 2: {
				fireStrokeRight();
				return;
			}
			case 3: {
				fireStrokeUp();
				return;
			}
			case 4: {
				fireStrokeDown();
				return;
			}
		}
	}
	
	private void fireStrokeUp() {
		if (strokeUpAction != null) {
			fireEvent((byte) 118, strokeUpAction);
		}
	}
	private void fireStrokeDown() {
		if (strokeDownAction != null) {
			fireEvent((byte) 118, strokeDownAction);
		}
	}
	private void fireStrokeLeft() {
		if (strokeLeftAction != null) {
			fireEvent((byte) 118, strokeLeftAction);
		}
	}
	private void fireStrokeRight() {
		if (strokeRightAction != null) {
			fireEvent((byte) 118, strokeRightAction);
		}
	}
	/**
	 * The component must be both focusable and visible. The bounds are strict, so edge pixels
	 * miss, and a component never painted has a zero rectangle and never matches.
	 */
	public UiComponent hitTest(int dx, int dy) {
		if ((flags & 0x2)!=0 && (flags&0x400000)!=0) {
			if (dx > screenX && dx < screenRight && dy > screenY && dy < screenBottom) {
				return this;
			} else {
				return null;
			}
		} else{
			return null;
		}
	}
	/**
	 * Bit 1 is set even when there is no handler. For event 2, o must be a non-null key, and
	 * x/y/w/h keys re-layout the container before the handler sees the event.
	 */
	public final void fireEvent(byte t, Object o) {
		flags |= 1;
		if (eventHandler == null) return;
		if (container != null && t == 2) {
			if (o.equals("x") || o.equals("y") || o.equals("w") || o.equals("h")) {
				container.layoutChildren();
			}
		}
		eventHandler.handleEvent(this, t, o);
	}
	public void onMoved(){}
	/**
	 * "focus" works only if the component may take focus (0x10), while "blur" always applies.
	 * Other methods fire error event 123 with kind 3.
	 */
	public void invoke(ModuleCommand cmd) {
		if ("focus".equals(cmd.method)) {
			if ((flags&0x10) != 0) {
				applyAttribute("focused", Value.TRUE);
			}
		}
		else if ("blur".equals(cmd.method)) {
			applyAttribute("focused", Value.FALSE);
		} else {
			fireEvent((byte) 123, new ErrorInfo("The method "+cmd.method+"() is undefined for the type "+getTypeName(),componentName+"."+cmd.method,3));
		}
	}
	/**
	 * true means an action was fired; false tells the caller nothing is set for that direction.
	 */
	public final boolean dispatchNavigation(Byte dir) {
		if (dir == NAV_UP && upNavAction != null) {
			fireEvent((byte) 118, upNavAction);
			return true;
		}
		if (dir == NAV_DOWN && downNavAction != null) {
			fireEvent((byte) 118, downNavAction);
			return true;
		}
		if (dir == NAV_LEFT && leftNavAction != null) {
			fireEvent((byte) 118, leftNavAction);
			return true;
		}
		if (dir == NAV_RIGHT && rightNavAction != null) {
			fireEvent((byte) 118, rightNavAction);
			return true;
		}
		return false;
	}
	public final boolean hasNavigation(Byte dir) {
		if (dir == NAV_UP && upNavAction != null) {
			return true;
		}
		if (dir == NAV_DOWN && downNavAction != null) {
			return true;
		}
		if (dir == NAV_LEFT && leftNavAction != null) {
			return true;
		}
		if (dir == NAV_RIGHT && rightNavAction != null) {
			return true;
		}
		return false;
	}
	/**
	 * ex and ey are the extents to cover, not end coordinates. If the area needs more than 25
	 * tiles, nothing is drawn: 240x320 with 16x16 tiles is 76800/256 = 300, so it is skipped,
	 * while 64x64 tiles give 18 and are drawn.
	 */
	public static void drawTiledImage(Graphics g, Image image, int sx, int sy, int ex, int ey) {
		if (Storage.placeholder == image) {
			g.drawImage(image, sx,sy, Graphics.TOP|Graphics.LEFT);
		} else {
			int res=25; // maximum number of tiles per covered area
			int ih = image.getWidth();
			int iv = image.getHeight();
			if (ex > 0 && ey > 0) {
				int div = ex * ey;
				if ((div)/(iv*ih) > res ) {
					System.out.println("WARNING: tiled background image too small!");
					return;
				}
			}
			int o;
			int t;
			
			for (o = 0; o < ex; o+=ih) {
				g.drawImage(image, sx+o, sy, Graphics.TOP|Graphics.LEFT);
				
				for (t = 0; t < ey; t+=iv) {
					g.drawImage(image, sx+o, sy+t, Graphics.TOP|Graphics.LEFT);
				}
				
			}
		}
	}
}
