/*
 * Holds an ordered list of child components, lays them out, paints them clipped and offset by a
 * scroll position, and draws optional vertical and horizontal scrollbars. Focus moves between
 * children through handleKey, moveFocus and the focusNext and focusPrevious helpers, and children
 * report focus changes back through handleEvent, which also relays out on event 119. Most
 * scrolling has two stages: navigation, ensureVisible and properties set targetScrollX and
 * targetScrollY, then stepScroll, called from shouldRepeat, moves scrollX and scrollY toward them.
 * Layout is skipped while layoutDeferred is set and runs once finishInit clears it. Painting
 * records the scrollbar thumb boxes that pressScrollbar, dragScrollbar and releaseScrollbar read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its children's event handler, since addChild points each child's eventHandler here. As a
 * ComponentSource, its lookups, focus paths and deepest-focus queries recurse through nested
 * containers.
 */
public class ScrollContainer extends UiComponent implements EventHandler, MessageListener, ComponentSource {

	/**
	 * The requested image names are kept so assignImage can match an asynchronous result by its
	 * key, and so getOwnProperty can report them.
	 */
	private String bgImageName;
	private String selectedBgImageName;
	/**
	 * margin pads the size that onReady computes: it is added to the height and to both sides of
	 * the width.
	 */
	public int margin;
	/**
	 * Children in index order, which drives focusNext and focusPrevious. Later children are
	 * painted over earlier ones and win hit tests.
	 */
	public Vector children;
	public int contentHeight;
	public int contentWidth;
	/**
	 * Current images. Either may hold Storage.placeholder until dispatch delivers the loaded
	 * image.
	 */
	private Image bgImage;
	private Image selectedBgImage;
	/**
	 * focusedChild is the child that last reported event 3, or null when none holds focus.
	 * previousFocused is the child that held focus before the last blur, and setFocused restores
	 * it.
	 */
	public UiComponent focusedChild;
	public UiComponent previousFocused;
	/**
	 * scrollX and scrollY are the offsets used for painting and geometry. stepScroll moves them
	 * toward the target fields, so code that wants animation sets only the targets.
	 */
	public int scrollY;
	public int scrollX;
	public int targetScrollY;
	public int targetScrollX;
	/**
	 * When scrollable is set, navigation without a visible target shifts the view by scrollStep,
	 * and focus searches skip children outside the viewport.
	 */
	public boolean scrollable = false;
	/**
	 * scrollStep is the pixel amount one nudge moves a target. scrollSmooth divides the remaining
	 * distance in stepScroll, so a value of 1 jumps in a single step.
	 */
	private int scrollStep;
	private int scrollSmooth;
	private int scrollBarColor = 0xf0;
	private int scrollBarShadow = 0;
	private int scrollBarHighlight = 0;
	private int scrollBarBgColor = 0xffff;
	public int scrollBarSize = 5;
	/**
	 * Thumb boxes in translated screen coordinates. paintScrollbars writes them and pressScrollbar
	 * reads them, so they reflect the last paint.
	 */
	private int vThumbX;
	private int vThumbY;
	private int vThumbWidth;
	private int vThumbHeight;
	/**
	 * -1 means no vertical drag. Otherwise it holds the pointer y of the last press or drag, from
	 * which the next delta is taken.
	 */
	private int dragStartY = -1;
	private int hThumbX;
	private int hThumbY;
	private int hThumbWidth;
	private int hThumbHeight;
	private int dragStartX = -1;
	private boolean showVScroll = false;
	private boolean showHScroll = false;
	/**
	 * Offset passed to paintContent, saved so paintBackground draws at the same place.
	 */
	private int paintX = 0;
	private int paintY = 0;
	/**
	 * Space taken by padding and scrollbars on the right and bottom. updateScrollbars sets each to
	 * padding, plus scrollBarSize when that bar shows.
	 */
	public int rightInset = 0;
	public int bottomInset = 0;
	public int padding = 0;
	/**
	 * Focus target that moveFocus chose but could not make visible at once. stepScroll hands it
	 * the focused attribute once it overlaps the viewport.
	 */
	private UiComponent candidate;
	
	public ScrollContainer() {
		super();
		children = new Vector();
		scrollStep = 1;
		scrollSmooth = 1;
		scrollY = 0;
		scrollX = 0;
		targetScrollY = 0;
		targetScrollX = 0;
		// This assignment replaces any flags set by the superclass constructor. Bit 0x40 is
		// autoscroll, 0x200000 marks a layout pending for shouldRepeat, and 0x400000 is one of the
		// two bits the focus searches require on a child.
		flags = 6;
		flags |= 0x400000;
		setAutoScroll(true);
		flags |= 0x200000;
		flags |= 0x10;
		// Starts at zero size, and onReady refits it from the children as they are added.
		setSize(0, 0);
	}
	
	public final void setBgImage(String bgImage) {
		if (null != bgImage) {
			bgImageName = bgImage;
			// With async loading, bit 1 of status is held until the assignment below.
			// assignImage waits on it, so the loaded image lands after the placeholder, not before
			// it.
			if (AppController.instance.asyncImages) status |= 1;
			Image img = AppController.instance.storage.loadImage(bgImage, this, getOrder());
			// The first load is kept even when it is the placeholder. A later call never replaces
			// a real image with the placeholder.
			if (null == this.bgImage || img != Storage.placeholder) this.bgImage = img;
			status &= ~1;
			flags |= 0x4000;
		}
	}

	public final void setSelectedBgImage(String selectedBgImage) {
		if (null != selectedBgImage) {
			selectedBgImageName = selectedBgImage;
			// Same handshake as setBgImage, using status bit 2 for the selected image.
			if (AppController.instance.asyncImages) status |= 2;
			Image img = AppController.instance.storage.loadImage(selectedBgImage, this, getOrder());
			if (null == this.selectedBgImage || img != Storage.placeholder)
				this.selectedBgImage = img;
			status &= ~2;
			flags |= 0x4000;
		}
	}
	
	public final void setAutoScroll(boolean enable) {
		flags = enable ? flags | 0x40 : flags & ~0x40;
	}
	
	/**
	 * Passes hide to every child. An ArrayIndexOutOfBoundsException, as when the Vector shrinks
	 * during the loop, ends the loop quietly; show below works the same way.
	 */
	public final void hide() {
		try {
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).hide();
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
	}
	
	public final void show() {
		try {
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).show();
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
	}
	
	/**
	 * Order matters here: the child is wired to this container and sized before it joins the
	 * Vector. Event 119 then relays out the whole container, and onReady refits it unless both
	 * width and height were fixed by the h and w properties.
	 */
	public void addChild(UiComponent child) {
		child.eventHandler = this;
		// Bit 0x1000 of this container is copied only to a child that has bit 2, the bit the focus
		// searches require.
		if ((child.flags & 2) != 0 && (flags & 0x1000) != 0)
			child.flags |= 0x1000;
		if (!layoutDeferred) child.finishInit();
		child.setContainer(this);
		child.updateSize();
		child.onReady();
		children.addElement(child);
		// trimToSize keeps the Vector capacity equal to its size after every change.
		children.trimToSize();
		handleEvent(this, (byte) 119, null);
		if ((flags & 0x2000000) == 0 || (flags & 0x4000000) == 0) onReady();
	}
	
	/**
	 * Same as addChild except for the slot. Any position at or past the end appends.
	 */
	public final void insertChild(UiComponent child, int position) {
		child.eventHandler = this;
		if ((child.flags & 2) != 0 && (flags & 0x1000) != 0)
			child.flags |= 0x1000;
		if (!layoutDeferred) child.finishInit();
		child.setContainer(this);
		child.updateSize();
		child.onReady();
		if (position >= children.size()) {
			children.addElement(child);
		} else {
			children.insertElementAt(child, position);
		}
		children.trimToSize();
		handleEvent(this, (byte) 119, null);
		if ((flags & 0x2000000) == 0 || (flags & 0x4000000) == 0) onReady();
	}

	/**
	 * Follows focusedChild down through nested ComponentSource children and returns the last one
	 * reached. With nothing focused, the container itself is the answer.
	 */
	public final UiComponent getDeepestFocused() {
		if (null == focusedChild)
			return this;
		
		if (focusedChild instanceof ComponentSource) {
			return ((ComponentSource) focusedChild).getDeepestFocused();
		} else {
			return focusedChild;
		}
	}

	/**
	 * Depth-first search in child order. Each child's own name is compared before its subtree is
	 * searched, so the first match in that order wins, and null means no match anywhere.
	 */
	public final UiComponent findComponent(String componentName) {
		try {
			for (int i = 0; i < children.size(); i++) {
				UiComponent componentSource = (UiComponent) children.elementAt(i);
				if (componentName.equals(componentSource.componentName))
					return componentSource;
				if (componentSource instanceof ComponentSource) {
					UiComponent returnSource = ((ComponentSource) componentSource).findComponent(componentName);
					if (null != returnSource) return returnSource;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) { }		
		return null;
	}

	/**
	 * Event 119 relays out and refits the remaining children. Event 121 then sets bit 0x8000000
	 * and fires event 122.
	 */
	public final void removeChild(UiComponent child) {
		children.removeElement(child);
		child.setContainer(null);
		// Clearing previousFocused keeps setFocused from restoring a removed child. It is cleared
		// after setContainer, whose blur of a focused child remembers it there.
		if (child == previousFocused) previousFocused = null;
		children.trimToSize();
		handleEvent(this, (byte) 119, null);
		handleEvent(this, (byte) 121, null);
	}

	/**
	 * Detaches every child before emptying the Vector, then forgets previousFocused so a later
	 * setFocused cannot restore a detached child.
	 */
	public final void clear() {
		try {
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).setContainer(null);
			}
		} catch (ArrayIndexOutOfBoundsException e) { }
		children.removeAllElements();
		children.trimToSize();
		previousFocused = null;
		handleEvent(this, (byte) 119, null);
		handleEvent(this, (byte) 121, null);
	}

	/**
	 * Gaining focus sets bits 1 and 8, then picks a child: previousFocused if it still has bit 2,
	 * otherwise the lowest-index eligible child for NAV_DOWN or a null direction, or the highest
	 * for NAV_UP. NAV_LEFT and NAV_RIGHT can only restore previousFocused. Both branches fire
	 * event 124 for a focus or blur action, then event 3 or 4 with the direction, then refit
	 * through onReady.
	 */
	public final void setFocused(boolean focus, Byte direction) {
		if (focus) {
			flags |= 9;
			
			if (previousFocused != null
			&& (previousFocused.flags & 2) != 0) {
				previousFocused.setFocused(focus, direction);
			} else if (direction == NAV_DOWN) {
				focusLowestIndexChild(this);
			} else if (direction == NAV_UP) {
				focusHighestIndexChild(this);
			} else if (direction == null) {
				focusLowestIndexChild(this);
			}
			
			if (focusAction != null) {
				fireEvent((byte) 124, focusAction);
			}
			
			fireEvent((byte) 3, direction);
			onReady();
		} else {
			// Losing focus blurs the focused child first, whose report comes back through
			// handleEvent case 4, then clears bit 8.
			if (focusedChild != null)
				focusedChild.setFocused(false, null);
			flags &= ~8;
			flags |= 1;
			if (blurAction != null) {
				fireEvent((byte) 124, blurAction);
			}
			
			fireEvent((byte) 4, direction);
			onReady();
		}
	}
	
	/**
	 * Children report here because addChild made this their eventHandler. Event 3 is a child
	 * gaining focus and 4 a child losing it, matching what setFocused fires. Event 119 relays out
	 * and 121 passes on a change notice. Codes without their own case are passed on unchanged
	 * through fireEvent.
	 */
	public void handleEvent(UiComponent source, byte eventType, Object eventData) {
		int i;
		switch (eventType) {
			case 3:
				flags |= 8;
				if( focusAction != null ) {
					fireEvent((byte) 124, focusAction);
				}
				// The reporting child becomes focusedChild, so handleKey, onSelect and
				// getFocusPath follow it.
				focusedChild = source;
				
				// With autoscroll on a container that is not scrollable, only the scroll targets
				// move here, and stepScroll animates the rest.
				if (((flags & 0x40) != 0) && !scrollable) {
					if (!isVisibleX(focusedChild))
						ensureVisible((byte) 0, focusedChild);
					if (!isVisibleY(focusedChild))
						ensureVisible((byte) 1, focusedChild);
				}

				fireEvent(eventType, null);
				break;
			case 4:
				// A blur carries the direction in which focus left. Extents are remeasured first,
				// and if the child that left is itself a ScrollContainer, moveFocus runs in that
				// direction so scrolling can follow.
				measureContent();
				if (source instanceof ScrollContainer && children.contains(source)) {
					moveFocus((Byte) eventData);
				}
				// The blurred child is remembered for setFocused, and its index is the start point
				// below. When no child was focused, i is -1: focusNext then starts at index 0, and
				// focusPrevious finds nothing in its loop.
				previousFocused = focusedChild;
				i = children.indexOf(previousFocused);
				if (focusedChild == source) focusedChild = null;
				// A null direction means focus left without navigation, so the whole container
				// blurs. That clears bit 8 and routes this call to the else branch below.
				if( eventData == null ) {
					setFocused(false, null);
				}
				// While the container still holds focus, focus moves to the next or previous
				// eligible child. If there is none, the container blurs in the same direction,
				// which fires event 4 carrying that direction.
				if ((flags & 8) != 0) {
					synchronized (this) {
						if (eventData instanceof Byte) {
							if ((Byte) eventData == NAV_DOWN) {
								if (!focusNext(i))
									setFocused(false, NAV_DOWN);
							} else if ((Byte) eventData == NAV_UP) {
								if (!focusPrevious(i))
									setFocused(false, NAV_UP);
							}
						}
					}
					flags |= 0x8000000;
					fireEvent((byte) 122, source);
				} else {
					if ((Byte) eventData == NAV_DOWN) {
						setFocused(false, NAV_DOWN);
					}
					else if ((Byte) eventData == NAV_UP) {
						setFocused(false, NAV_UP);
					}
				}
				break;
			case 2:
			case 118:
			case 124:
				fireEvent(eventType, eventData);
				break;
			// Relayout order is child layouts, then extents from their new positions, then the
			// scrollbars that depend on those extents. Bits 0x8200000 then mark a change and a
			// layout pending for shouldRepeat, and scrolling jumps straight to its target instead
			// of animating.
			case 119:
				synchronized (this) {
					layoutChildren();
					measureContent();
					updateScrollbars();
				}
				flags |= 0x8200000;
				scrollY = targetScrollY;
				scrollX = targetScrollX;
				break;
			// Sets bit 0x8000000, which makes paintChildren set bit 1 on every child it paints,
			// and fires event 122.
			case 121:
				flags |= 0x8000000;
				fireEvent((byte) 122, source);
				break;
			default:
				fireEvent(eventType, eventData);
		}
	}
	
	/**
	 * Content extent is the largest bottom and right edge among the children, in the container's
	 * coordinates. Children above or left of zero do not enlarge it, and with no children it is 0
	 * by 0. Example: children spanning y 0-40 and 30-90 give contentHeight 90.
	 */
	public void measureContent() {
		if (layoutDeferred) return;
		contentHeight = 0;
		contentWidth = 0;
		UiComponent child;
		try {
			for (int i = 0; i < children.size(); i++) {
				child = (UiComponent) children.elementAt(i);
				contentHeight = (child.y + child.height) > contentHeight ? (child.y + child.height)
						: contentHeight;
				contentWidth = (child.x + child.width) > contentWidth ? (child.x + child.width)
						: contentWidth;
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
	}
	
	/**
	 * Decides which scrollbars show and the insets they take. The contentWidth and contentHeight
	 * from measureContent must be current.
	 */
	public final void updateScrollbars() {
		if (layoutDeferred) return;
		showVScroll = false;
		rightInset = padding;
		// With bar drawing on (bit 0x10000), the vertical bar shows if content is taller than the
		// container, or if it is wider and taller than the height left above a horizontal bar.
		// Example: height 100, bar size 5, padding 0, wider content and contentHeight 95 give 95 >
		// 93, so the bar shows.
		if ((flags & 0x10000) != 0
				&& ((contentHeight > height) || (contentWidth > width && contentHeight > (height - scrollBarSize - 2 - (padding + padding))))) {
			showVScroll = true;
			rightInset += scrollBarSize;
		}
		showHScroll = false;
		bottomInset = padding;
		// The horizontal bar also shows when content fits the full width but not the width left
		// beside the vertical bar, which is why the vertical decision comes first.
		if ((flags & 0x10000) != 0
				&& (contentWidth > width || (showVScroll && (contentWidth > (width - rightInset - padding))))) {
			showHScroll = true;
			bottomInset += scrollBarSize;
		}
	}

	/**
	 * Returns whether the key was consumed. The result starts true and the branches only change
	 * it. A focused nested container or InputField gets every key first, including navigation
	 * keys. Otherwise navigation keys go through moveFocus, and when it returns false the key
	 * stops here.
	 */
	public boolean handleKey(int type) {
		boolean status = true;
		if ((focusedChild != null)
				&& ((focusedChild instanceof ComponentSource)
						|| (focusedChild instanceof InputField))) {
			status = focusedChild.handleKey(type);
		} else {
			try {
				// raw key codes: -5 fire, -4 right, -3 left, -2 down, -1 up
				switch (type) {
					case -5:
						if (clickAction != null) {
							status = true;
							fireEvent((byte) 118, clickAction);
							return status;
						}
						if (focusedChild != null) {
							status = focusedChild.handleKey(type);
						}
						break;
					// With a click action, bit 0x80 makes down only clear bit 0x100. Without a
					// click action, bit 0x400 sets 0x80 and clears 0x100 before normal navigation
					// runs.
					case -2:
						if (clickAction != null) {
							if ((flags & 0x80) != 0) {
								flags &= ~0x100;
								break;
							}
						} else if ((flags & 0x400) != 0) {
							flags &= ~0x100;
							flags |= 0x80;
						}
						// At the last child, dispatchNavigation gets the first chance at the move.
						// A child with no navigation of its own, and no focus target anywhere up
						// the container chain, ends the key here. Otherwise the child handles the
						// key.
						if (moveFocus(NAV_DOWN)) {
							if (focusedChild != null) {
								if(children.indexOf(focusedChild) == children.size() - 1 &&
								   dispatchNavigation(NAV_DOWN)) {
									status = true;
									break;
								}
								if (!focusedChild.hasNavigation(NAV_DOWN) && !hasFocusTarget(NAV_DOWN))
									break;
								status = focusedChild.handleKey(type);
							} else {
								if (!dispatchNavigation(NAV_DOWN)) {
									if(hasFocusTarget(NAV_DOWN)) {
										setFocused(false, NAV_DOWN);
										status = true;
									}
								}
							}
						}
						break;
					case -1:
						// With a click action and bit 0x80, up only sets bit 0x100.
						if (clickAction != null && (flags & 0x80) != 0) {
							flags |= 0x100;
							break;
						}
						if (moveFocus(NAV_UP)) {
							if (focusedChild != null) {
								if(children.indexOf(focusedChild) == 0 &&
								   dispatchNavigation(NAV_UP)) {
									status = true;
									break;
								}
								if (!focusedChild.hasNavigation(NAV_UP) && !hasFocusTarget(NAV_UP))
									break;
								status = focusedChild.handleKey(type);									
							} else {
								if (!dispatchNavigation(NAV_UP)) {
									if(hasFocusTarget(NAV_UP)) {
										setFocused(false, NAV_UP);
										status = true;
									}
								}
							}
						}
						break;
					// Left and right follow the same pattern as up and down, with the first and
					// last child as the edges. When focus leaves, left blurs with NAV_UP and right
					// with NAV_DOWN.
					case -3:
						if (moveFocus(NAV_LEFT)) {
							if (focusedChild != null) {
								if(children.indexOf(focusedChild) == 0 &&
								   dispatchNavigation(NAV_LEFT)) {
									status = true;
									break;
								}
								if (!focusedChild.hasNavigation(NAV_LEFT) && !hasFocusTarget(NAV_LEFT)) {
									break;
								}
								status = focusedChild.handleKey(type);
							} else {
								if(!dispatchNavigation(NAV_LEFT)) {
									if(hasFocusTarget(NAV_LEFT)) {
										setFocused(false, NAV_UP);
										status = true;
									}
								}
							}
						}
						break;
					case -4:
						if( moveFocus(NAV_RIGHT) ) {
							if (focusedChild != null) {
								if(children.indexOf(focusedChild) == children.size() - 1 &&
								   dispatchNavigation(NAV_RIGHT)) {
									status = true;
									break;
								}
								if (!focusedChild.hasNavigation(NAV_RIGHT) && !hasFocusTarget(NAV_RIGHT))
									break;
								status = focusedChild.handleKey(type);										
							} else {
								 if(!dispatchNavigation(NAV_RIGHT)) {
									 if(hasFocusTarget(NAV_RIGHT)) {
										 setFocused(false, NAV_DOWN);
										 status = true;
									 }
								 }
							}
						}
						break;
					// Other keys go to the focused child, or to dispatchKeyToDelegate when there
					// is none.
					default:
						if (focusedChild != null) {
							status = focusedChild.handleKey(type);
						} else {
							status = dispatchKeyToDelegate(type);
						}
				}
			} catch (NullPointerException e) {}
		}
		return status;
	}

	/**
	 * Passes the action to the focused child. With none, the action is ignored.
	 */
	public final void onSelect(int action) {
		if (focusedChild != null) {
			focusedChild.onSelect(action);
		}
	}
	
	/**
	 * When focused (bit 8), the order is selected image, selected colour, normal image, normal
	 * colour. Otherwise it is normal image, then normal colour. A colour of -1 means none, so
	 * nothing is filled. Images are tiled over the full size at the paint offset.
	 */
	public final void paintBackground(Graphics g) {
		Graphics bcg = g;
		int bgClr;
		if ((flags & 8) != 0) {
			if (selectedBgImage != null) {
				drawTiledImage(g, selectedBgImage, paintX,
							   paintY, width, height);
				return;
			}
			if (selectedBgColor != -1) {
				bgClr = selectedBgColor;
			} else {
				if (bgImage != null) {
					drawTiledImage(g, bgImage, paintX,
								   paintY, width, height);
					return;
				}
				if (bgColor == -1)
					return;
				bgClr = bgColor;
			}
		} else {
			if (bgImage != null) {
				drawTiledImage(g, bgImage, paintX,
							   paintY, width, height);
				return;
			}
			if (bgColor == -1)
				return;
			bgClr = bgColor;
		}
		bcg.setColor(bgClr);
		bcg.fillRect(0 + paintX, 0 + paintY, width, height);
	}

	/**
	 * Draws the background first, then the children, then the scrollbars on top. The clip is read
	 * once before the children run, because paintChildren narrows it for each child and
	 * paintScrollbars restores it.
	 */
	public final void paintContent(Graphics g, int xp, int yp) {
		paintX = xp;
		paintY = yp;
		paintBackground(g);
		final int paintWidth = g.getClipWidth();
		final int paintHeight = g.getClipHeight();
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		paintChildren(g, clipX, clipY, paintWidth, paintHeight, xp, yp);
		paintScrollbars(g, clipX, clipY, paintWidth, paintHeight, xp, yp);
	}
	
	public final void paintChildren(final Graphics g,
									 final int clipX,
									 final int clipY,
									 final int paintWidth,
									 final int paintHeight,
									 final int xp, final int yp) {
		try {
			for (int i = 0; i < children.size(); i++) {
				UiComponent child = (UiComponent) children.elementAt(i);
				if ((flags & 0x8000000) != 0) {
					child.flags |= 1;
				}
				// The clip is reset before every child so each starts from the inner area. It is
				// inset by padding on the left and top, and by rightInset and bottomInset, which
				// include any scrollbar, on the right and bottom.
				g.setClip(clipX + padding, clipY + padding, paintWidth - rightInset - padding, paintHeight - bottomInset - padding);
				// Children are shifted by padding and moved up and left by the scroll position.
				// Example: a child at y 200 with scrollY 150 and padding 0 draws 50 pixels below
				// yp.
				child.paintWithClip(g, xp + padding - scrollX,
						yp + padding - scrollY);
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
		// With bit 0x800000, the first child is painted once more at the last child's bottom-right
		// corner, less the scroll position.
		if ((flags & 0x800000) != 0) {
			UiComponent last = (UiComponent) children.lastElement();
			UiComponent first = (UiComponent) children.firstElement();
			if ((flags & 0x8000000) != 0) {
				first.flags |= 1;
			}

			g.setClip(clipX + padding, clipY + padding, paintWidth - rightInset - padding, paintHeight - bottomInset - padding);
			first.paintWithClip(g, last.x + last.width - scrollX,
					last.y + last.height - scrollY);
		}
	}

	/**
	 * Each bar is drawn in translated coordinates: the track in scrollBarBgColor and the thumb in
	 * scrollBarColor. The thumb gets a scrollBarHighlight line on its left and bottom and a
	 * scrollBarShadow line on its right and top. When both bars show, each track is shortened by
	 * scrollBarSize + 2 so they leave the corner free.
	 */
	public final void paintScrollbars(final Graphics g,
			final int clipX, final int clipY,
			final int paintWidth, final int paintHeight,
			final int xp, final int yp) {
		int trackLength = 0, thumbLength = 0, scrollRange = 0;
		if (showVScroll) {
			int yOffset = showHScroll ? scrollBarSize + 2 : 0;
			int xOffset = xp + width - scrollBarSize;
			int yOffTrans = yp;
			g.setClip(clipX, clipY, paintWidth, paintHeight);
			g.translate(xOffset, yOffTrans);
			g.setColor(scrollBarBgColor);
			g.fillRect(0, 0, scrollBarSize, height - yOffset);
			g.setColor(scrollBarColor);
			try {
				// Thumb length is the visible share of the track, with 20 pixels added to the
				// content. The offset maps scrollY from its range onto the track left beside the
				// thumb, and with bit 0x800000 the range is the whole contentHeight. Example:
				// height 100, no inset or padding and contentHeight 380 give a thumb of 100 * 100
				// / 400 = 25 and a range of 280, so scrollY 140 gives offset 140 * 75 / 280 = 37.
				trackLength = height - yOffset;
				scrollRange = (flags & 0x800000) != 0 ? contentHeight
						: contentHeight - height + padding + bottomInset;
				thumbLength = ((height - padding - bottomInset) * trackLength)
						/ (contentHeight + 20 + padding + bottomInset);
				scrollRange = (scrollY * (trackLength - thumbLength))
						/ scrollRange;
			} catch (ArithmeticException arEx) {
				// A zero range makes the division throw, and this fallback skips the division.
				scrollRange = (scrollY * (trackLength - thumbLength));
			}
			// While a drag is active, the thumb uses the lighter colour (scrollBarColor +
			// 0xffffff) >> 1.
			if (dragStartY > -1) g.setColor((scrollBarColor + 0xffffff) >> 1);
			// The hit box is stored from the offset before the clamp below, which keeps only the
			// drawn thumb inside the track height.
			vThumbX = g.getTranslateX();
			vThumbY = g.getTranslateY() + scrollRange;
			vThumbWidth = scrollBarSize;
			vThumbHeight = thumbLength;
			if (scrollRange < 0) {
				scrollRange = 0;
			} else if (scrollRange > height - thumbLength) {
				scrollRange = height - thumbLength;
			}
			g.fillRect(0, scrollRange, scrollBarSize, thumbLength);
			g.setColor(scrollBarHighlight);
			g.drawLine(0, scrollRange, 0, scrollRange + thumbLength - 1);
			g.drawLine(0, scrollRange + thumbLength - 1, scrollBarSize - 1,
					scrollRange + thumbLength - 1);
			g.setColor(scrollBarShadow);
			g.drawLine(scrollBarSize - 1, scrollRange, scrollBarSize - 1,
					scrollRange + thumbLength - 1);
			g.drawLine(1, scrollRange, scrollBarSize, scrollRange);
			g.translate(-(xOffset), -(yOffTrans));
		}
		if (showHScroll) {
			int xOffset = showVScroll ? scrollBarSize + 2 : 0;
			int xOffTrans = xp;
			int yOffTrans = yp + height - scrollBarSize;
			g.setClip(clipX, clipY, paintWidth, paintHeight);
			g.translate(xOffTrans, yOffTrans);
			g.setColor(scrollBarBgColor);
			g.fillRect(0, 0, width - xOffset, scrollBarSize);
			g.setColor(scrollBarColor);
			try {
				trackLength = width - xOffset;
				scrollRange = (flags & 0x800000) != 0 ? contentWidth
						: contentWidth - width + padding + rightInset;
				// The horizontal thumb uses the full width over contentWidth + 20, without the
				// padding and inset terms of the vertical one. Example: width 200, no vertical bar
				// and contentWidth 580 give 200 * 200 / 600 = 66.
				thumbLength = (width * trackLength) / (contentWidth + 20);
				scrollRange = (scrollX * (trackLength - thumbLength))
						/ scrollRange;
			} catch (ArithmeticException arEx) {
				scrollRange = (scrollX * (trackLength - thumbLength));
			}
			g.setColor( dragStartX > -1 ? 
					(scrollBarColor + 0xffffff) >> 1 : scrollBarColor);
			hThumbX = g.getTranslateX() + scrollRange;
			hThumbY = g.getTranslateY();
			hThumbWidth = thumbLength;
			hThumbHeight = scrollBarSize;
			if (scrollRange < 0) {
				scrollRange = 0;
			} else if (scrollRange > width - thumbLength) {
				scrollRange = width - thumbLength;
			}
			g.fillRect(scrollRange, 0, thumbLength, scrollBarSize);
			g.setColor(scrollBarHighlight);
			g.drawLine(scrollRange, 0, scrollRange, scrollBarSize - 1);
			g.drawLine(scrollRange, scrollBarSize - 1, scrollRange + thumbLength
					- 1, scrollBarSize - 1);
			g.setColor(scrollBarShadow);
			g.drawLine(scrollRange + 1, 0, scrollRange + thumbLength - 1, 0);
			g.drawLine(scrollRange + thumbLength - 1, 0, scrollRange + thumbLength
					- 1, scrollBarSize - 1);
			g.translate(-xOffTrans, -yOffTrans);
		}
	}
	
	/**
	 * Returns true after firing event 121 when the scroll or any child changed during this call.
	 */
	public final boolean shouldRepeat(long period) {
		if ((flags & 0x200000) != 0
				&& ((flags & 0x2000000) == 0 || (flags & 0x4000000) == 0)) {
			// A pending layout (0x200000) on a container whose size is not fully fixed only refits
			// the size during this call and returns false. The next call, with the bit clear, goes
			// on to the children and scrolling.
			synchronized (this) {
				onReady();
				flags &= ~0x200000;
			}
			return false;
		}
		// With both dimensions fixed, the pending layout runs in place: child layout, then
		// extents, then scrollbars.
		if ((flags & 0x200000) != 0) {
			layoutChildren();
			measureContent();
			updateScrollbars();
			flags &= ~0x200000;
		} else if ((flags & 0x10000000) != 0) {
			// Bit 0x10000000 remeasures extents and scrollbars on every call without relaying out
			// the children.
			measureContent();
			updateScrollbars();
		}
		boolean refresh = false;
		try {
			// Every child is polled, even after one reports a change, so each child gets its
			// period.
			for (int i = 0; i < children.size(); i++) {
				if (((UiComponent) children.elementAt(i))
						.shouldRepeat(period)) {
					refresh = true;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {}

		// stepScroll is evaluated first, so scrolling advances on every call whatever the children
		// report.
		if (stepScroll() || refresh) {
			fireEvent((byte) 121, null);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves each axis by the remaining distance divided by scrollSmooth, at least one pixel, so
	 * the motion slows as it nears the target. Example: target 100, scrollY 0 and scrollSmooth 4
	 * give steps 25, 18, 14 and so on, ending in single pixels. Returns whether either axis moved.
	 */
	public boolean stepScroll() {
		int scrollStep = 0;
		boolean refresh = false;
		int tpos = targetScrollY - scrollY;
		if ( tpos != 0) {
			scrollStep = tpos / scrollSmooth;
			if (scrollStep == 0) {
				scrollStep = (tpos < 0) ? -1 : 1;
			}			
		}
		scrollY += scrollStep;
		if (scrollStep != 0)
			refresh = true;
		scrollStep = 0;
		tpos = targetScrollX - scrollX;
		if ( tpos != 0) {
			scrollStep = tpos / scrollSmooth;
			if (scrollStep == 0) {
				scrollStep = (tpos < 0) ? -1 : 1;
			}			
		}
		scrollX += scrollStep;
		if (scrollStep != 0)
			refresh = true;
		
		// bring a focused thing into view
		if ((flags & 0x40) != 0 && scrollable) {
			if(null != candidate && candidate != focusedChild) {
				if(overlapsViewport(candidate)) {
					if (!isVisibleY(candidate)) ensureVisible((byte) 1, candidate);
					if (!isVisibleX(candidate)) ensureVisible((byte) 0, candidate);
					candidate.applyAttribute("focused", Value.TRUE);
				}
			}
		}
		
		return refresh;
	}

	/**
	 * Applies a pointer drag at once. The offset is cut so scrollY stays at or above 0, and so the
	 * viewport bottom (height less padding and bottomInset) stays within contentHeight. The target
	 * is then set to match, so stepScroll does not pull back. Example: contentHeight 400, viewport
	 * 100, scrollY 280 and yOff 50 give offset 20 and scrollY 300.
	 */
	private final void scrollBy(int yOff, int xOff) {
		int offset;
		if (yOff != 0) {
			offset = yOff;
			if (offset < -scrollY)
				offset = -scrollY;
			if (offset > contentHeight - (scrollY + (height - padding - bottomInset)))
				offset = contentHeight - (scrollY + (height - padding - bottomInset));
			scrollY += offset;
			targetScrollY = scrollY;
		}
		if (xOff != 0) {
			offset = xOff;
			if (offset < -scrollX)
				offset = -scrollX;
			if (offset > contentWidth - (scrollX + (width - padding - rightInset)))
				offset = contentWidth - (scrollX + (width - padding - rightInset));
			scrollX += offset;
			targetScrollX = scrollX;
		}
	}

	/**
	 * Walks back from index and focuses the nearest child that has bits 2 and 0x400000 and is
	 * fully visible. In a non-scrollable container with autoscroll, any such child qualifies,
	 * because handleEvent case 3 then scrolls to it. Returns false when nothing qualifies and no
	 * wrap applies.
	 */
	public final boolean focusPrevious(int index) {
		try {
			int z = index - 1;
			UiComponent child;
			while (z > -1) {
				child = (UiComponent) children.elementAt(z);
				if (((child.flags & 2) != 0) && 
					((child.flags & 0x400000) != 0) &&
					((isVisibleX(child) && (isVisibleY(child))) ||
					 (((flags & 0x40) != 0) && 
					  (!scrollable)))) {
					child.setFocused(true, NAV_UP);
					return true;
				}
				z--;
			}
			// With wrap (0x40000) on and index at the first focusable child, focus goes round to
			// the end. In a scrollable autoscroll container this goes through findFocusTarget with
			// the target scrolled into view; otherwise it goes through focusHighestIndexChild.
			if ((flags & 0x40000) == 0x40000) {
				if (firstFocusableIndex() == index) {
					if(((flags & 0x40) != 0) && scrollable) {
						if(null != (child = findFocusTarget(NAV_UP))) {
							if (!isVisibleY(child)) 
								ensureVisible((byte) 1, child);
							if (!isVisibleX(child)) 
								ensureVisible((byte) 0, child);
							child.setFocused(true, NAV_UP);
							return true;
						}
						return false;
					}
					return focusHighestIndexChild(this);
				}
			}
		} catch (NullPointerException e) {
			try {
				for (int z = 0; z < children.size(); z++) {
					UiComponent child = (UiComponent) children.elementAt(z);
					if (((child.flags & 2) != 0)
							&& ((child.flags & 0x400000) != 0)
							&& ((isVisibleX(child) && (isVisibleY(child))) || (((flags & 0x40) != 0) && (!scrollable)))) {
						child.setFocused(true, NAV_UP);
						return true;
					}
					if (child == children.firstElement())
						return true;
				}
			} catch (ArrayIndexOutOfBoundsException f) {
			}
		}
		return false;
	}
	
	/**
	 * Mirror of focusPrevious, going forward from index + 1 and wrapping to the start at the last
	 * focusable child. Its fallback scans from index 0 and returns true once it focuses an
	 * eligible child or reaches the last one.
	 */
	public final boolean focusNext(int index) {
		try {
			int z = index + 1;
			UiComponent child;
			try {
				while (z <= children.size() - 1) {
					child = (UiComponent) children.elementAt(z);
					if (((child.flags & 2) != 0) &&
						((child.flags & 0x400000) != 0) &&
						((isVisibleX(child) && isVisibleY(child)) ||
						(((flags & 0x40) != 0) && (!scrollable)))) {
						child.setFocused(true, NAV_DOWN);
						return (true);
					}
					z++;
				}
			} catch (ArrayIndexOutOfBoundsException re) {
			}
			if ((flags & 0x40000) == 0x40000) {
				if (lastFocusableIndex() == index) {
					if(((flags & 0x40) != 0) && scrollable) {
						if(null != (child = findFocusTarget(NAV_DOWN))) {
							if (!isVisibleY(child)) 
								ensureVisible((byte) 1, child);
							if (!isVisibleX(child)) 
								ensureVisible((byte) 0, child);
							child.setFocused(true, NAV_DOWN);
							return true;
						}
						return false;
					}
					return focusLowestIndexChild(this);
				}
			}
		} catch (NullPointerException e) {
			try {
				for (int z = 0; z < children.size(); z++) {
					UiComponent child = (UiComponent) children.elementAt(z);
					if (((child.flags & 2) != 0) &&
						((child.flags & 0x400000) != 0) &&
						((isVisibleX(child) && isVisibleY(child)) ||
						 (((flags & 0x40) != 0) && (!scrollable)))) {
						child.setFocused(true, NAV_DOWN);
						return true;
					}
					if (child == children.lastElement())
						return true;
				}
			} catch (ArrayIndexOutOfBoundsException f) {
			}
		}
		return false;
	}

	/**
	 * Scans from the end to the start, overwriting found at each eligible child, so the
	 * lowest-index eligible child wins and gets NAV_DOWN. A scrollable autoscroll container also
	 * accepts a child that only partly overlaps the viewport. Returns false when no child
	 * qualifies.
	 */
	private static final boolean focusLowestIndexChild(ScrollContainer node) {
		int index = node.children.size() - 1;
		UiComponent child;
		UiComponent found = null;
		for ( ;index >= 0;index--) {
			child = (UiComponent) node.children.elementAt(index);
			if((child.flags & 2) != 0
			   && (child.flags & 0x400000) != 0
			   && ( (node.isVisibleX(child) 
					 && node.isVisibleY(child)) || 
					(((node.flags & 0x40) != 0) && (!node.scrollable)) ||
					(((node.flags & 0x40) != 0) && (node.scrollable) && node.overlapsViewport(child))
					)) {
				found = child;
			}						
		} if(null != found) {
			found.setFocused(true, NAV_DOWN);
			return true;
		}
		return false;
	}

	/**
	 * Same test as focusLowestIndexChild in the other order: the scan runs upward, so the
	 * highest-index eligible child wins and gets NAV_UP.
	 */
	private static final boolean focusHighestIndexChild(ScrollContainer node) {
		int index = 0;
		UiComponent child, found = null;
		for (;index <= node.children.size() - 1; index++) {
			child = (UiComponent) node.children.elementAt(index);
			if((child.flags & 2) != 0
			   && (child.flags & 0x400000) != 0
			   && ( (node.isVisibleX(child) 
							&& node.isVisibleY(child)) ||
						   (((node.flags & 0x40) != 0) && (!node.scrollable)) ||
						   (((node.flags & 0x40) != 0) && (node.scrollable) && node.overlapsViewport(child))
						   )) {
				found = child;
			}						
		} if(null != found) {
			found.setFocused(true, NAV_UP);
			return true;
		}
		return false;
	}

    /**
     * Skipped while layout is deferred or both dimensions are fixed. Height moves to a child's
     * bottom edge plus margin whenever that raw edge passes the current value, and width is the
     * largest right edge plus margin on both sides. Example: margin 4, child bottoms 30 then 50
     * and right edge 100 give h 34, then 54, and a size of 54 by 108.
     */
    public final void onReady() {
		if (layoutDeferred) return;
		if( ((flags & 0x2000000) != 0) && ((flags & 0x4000000) != 0) ) return;
		int h = Math.max(0, margin);
		int w = 0;
		UiComponent child;
		if (children.size() > 0) {
			try {
				for (int z = 0; z < children.size(); z++) {
					child = (UiComponent)children.elementAt(z);
					h = ((child.y + child.height) > h ? (child.y + child.height) + margin : h);
					w = ((child.x + child.width) > w ? (child.x + child.width) : w);						
				}
			} catch (ArrayIndexOutOfBoundsException c) { }
		} else {
			if (selectedBgImage != null && (flags & 8) != 0) {
				h = selectedBgImage.getHeight();
				w = selectedBgImage.getWidth();
			} else if (bgImage != null) {
				h = bgImage.getHeight();
				w = bgImage.getWidth();
			}
		}
		setSize(h, (w + (margin * 2)));
	}

	/**
	 * Op 3 carries an Image and the key it was requested under. The image is stored, bits
	 * 0x8200000 mark a change and a pending layout, and event 121 is fired.
	 */
	public final void dispatch(byte op, String key, Object resp) {
		switch (op) {
			case 3:
				Image img = (Image) resp;
				assignImage(key, img);
				int h = img.getHeight() > height ? img.getHeight() : height;
				int w = img.getWidth() > width ? img.getWidth() : width;
				flags |= 0x8200000;
				fireEvent((byte) 121, this);
				break;
		}
	}

	/**
	 * Sleeps in 10 ms steps while the matching status bit is held, then stores the image. A key
	 * equal to both names sets both images.
	 */
	private void assignImage(String key, Image img) {
		if (key.equals(bgImageName)) {
			while ((status & 1) != 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			this.bgImage = img;
		}
		if (key.equals(selectedBgImageName)) {
			while ((status & 2) != 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			this.selectedBgImage = img;
		}
	}

	/**
	 * Unlike findComponent, only direct children are compared, and the comparison is made on the
	 * child's name.
	 */
	public final UiComponent findChild(String id) {
		UiComponent node;
		try {
			for (int z = 0; z < children.size(); z++) {
				node = (UiComponent) children.elementAt(z);
				if (node.componentName.equals(id)) {
					return node;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) { }
		return null;
	}

	/**
	 * Builds a dotted path of names down the focus chain, such as main.list.item. It ends at this
	 * container's own name when nothing inside is focused.
	 */
	public String getFocusPath() {
		if (null != focusedChild) {
			if (focusedChild instanceof ComponentSource)
				return componentName + '.' + ((ComponentSource) focusedChild).getFocusPath();
			return componentName + '.' + focusedChild.componentName;
		}
		return componentName;
	}

    /**
     * Returns true when the name is handled. Unknown names and any exception, such as a failed
     * conversion, return false.
     */
    public boolean applyProperty(String propName, Value value) {
        try {
            if (propName.equals("bgimage")) {
                setBgImage(value.toString());
                return true;
            } else if ("h".equals(propName)) {
                // Setting h or w marks that dimension as fixed (0x4000000 or 0x2000000) and
                // cancels the pending layout. Once both are fixed, onReady stops resizing.
                flags &= ~0x200000;
				flags |= 0x4000000;
                setHeight(value);
                setSize(height, width);
                return true;
            } else if ("w".equals(propName)) {
                flags &= ~0x200000;
				flags |= 0x2000000;
                setWidth(value);
                setSize(height, width);
                return true;
            }  else if (propName.equals("refresh")) {
                handleEvent(null, (byte) 119, null);
                return true;
            } else if (propName.equals("selectedbgimage")) {
                setSelectedBgImage(value.toString());
                return true;
            } else if (propName.equals("scrollstep")) {
                this.scrollStep = value.toInt();
                return true;
            } else if (propName.equals("padding")) {
                // The old padding is taken out of both insets before the new value is added, which
                // keeps any scrollbar share. Example: padding 2 and rightInset 7 become padding 4
                // and rightInset 9.
                rightInset -= padding;
                bottomInset -= padding;
                padding = value.toInt();
                rightInset += padding;
                bottomInset += padding;
                return true;
            } else if (propName.equals("scrollbarsize")) {
                this.scrollBarSize = value.toInt();
                // Insets of bars already shown are recomputed here with a 2-pixel gap.
                // updateScrollbars sets them again without the gap on the next relayout.
                if(showVScroll) rightInset = padding + scrollBarSize + 2;
                if(showHScroll) bottomInset = padding + scrollBarSize + 2;
                return true;
            } else if (propName.equals("scrollsmooth")) {
            	this.scrollSmooth = value.toInt();
            	return true;
            } else if ("xscrollpos".equals(propName)) {
                // Only the target is set, without clamping, and stepScroll scrolls to it.
                targetScrollX = value.toInt();
                return true;
            } else if ("yscrollpos".equals(propName)) {
                targetScrollY = value.toInt();
                return true;
            } else if (propName.equals("scrollbarcolor")) {
                // The shadow gets each channel times 1.5, capped at 255. The highlight gets two
                // thirds of each channel. Example: 0x804020 gives shadow 0xC06030 and highlight
                // 0x552A15.
                int color = UiComponent.parseColor(value);
                scrollBarColor = color;
                int r = ((color & 0xff0000) * 3) >> 17;
                int g = ((color & 0xff00) * 3) >> 9;
                int b = ((color & 0xff) * 3) >> 1;
                if(r > 0xff) r = 0xff;
                if(g > 0xff) g = 0xff;
                if(b > 0xff) b = 0xff;
                int rDark = (((color & 0xff0000) >> 15 ) / 3);
                int gDark = (((color & 0xff00) >> 7) / 3);
                int bDark = (((color & 0xff) << 1) / 3);
                scrollBarShadow = b + (g << 8) + (r << 16);
                scrollBarHighlight = bDark + (gDark << 8) + (rDark << 16);
                return true;
            } else if (propName.equals("scrollbarbgcolor")) {
                scrollBarBgColor = UiComponent.parseColor(value);
                return true;
            } else if (propName.equals("autoscroll")) {
                setAutoScroll(value.toBoolean());
                return true;
            } else if (propName.equals("drawscrollbar")) {
                flags = value.toBoolean() ? flags | 0x10000
                        : flags & ~0x10000;
                return true;
            } else if (propName.equals("scrollable")) {
            	scrollable = value.toBoolean();
            	return true;
            } else if (propName.equals("wrap")) {
            	flags = value.toBoolean() ? flags | 0x40000
            			: flags & ~0x40000;
            	return true;
            } else if ("onclick".equals(propName)) {
                // An existing click action is updated in place. Otherwise a new MenuCommand is
                // built with the parsed script. Either way, the raw text is also kept in
                // extraText.
                if (clickAction != null) {
                    clickAction.parsedOnClick = ScriptEngine.parse(value.toString());
                    clickAction.onClick = value.toString();
                } else {
                    clickAction = new MenuCommand(componentName,
                            4, 0, ScriptEngine
                                    .parse(value.toString()), value
                                    .toString(), this);
                }
                extraText = value.toString();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

	/**
	 * Reports the current scroll positions, not the targets, and returns null for any name not
	 * listed.
	 */
	public Value getOwnProperty(String propName) {
		if (propName.equals("bgimage")) {
			return new Value(bgImageName);
		} else if (propName.equals("selectedbgimage")) {
			return new Value(selectedBgImageName);
		} else if (propName.equals("scrollstep")) {
			return new Value(scrollStep);
		} else if ("xscrollpos".equals(propName)) {
			return new Value(scrollX);
		} else if ("yscrollpos".equals(propName)) {
			return new Value(scrollY);
		} else if (propName.equals("scrollsmooth")) {
			return new Value(scrollSmooth);
		} else if (propName.equals("padding")) {
			return new Value(padding);
		} else if (propName.equals("scrollbarsize")) {
			return new Value(scrollBarSize);
		} else if (propName.equals("contentheight")) {
			return new Value(contentHeight);
		} else if (propName.equals("contentwidth")) {
			return new Value(contentWidth);
		} else if (propName.equals("scrollbarcolor")) {
			return new Value(scrollBarColor);
		} else if (propName.equals("scrollbarbgcolor")) {
			return new Value(scrollBarBgColor);
		} else if (propName.equals("wrap")) {
			if( (flags & 0x40000) != 0 ) return Value.TRUE;
			return Value.FALSE;
		} else if (propName.equals("autoscroll")) {
			if( (flags & 0x40) != 0 ) return Value.TRUE;
			return Value.FALSE;
		} else if (propName.equals("scrollable")) {
			if( scrollable ) return Value.TRUE;
			return Value.FALSE;
		} else if (propName.equals("drawscrollbar")) {
			if( (flags & 0x10000) != 0 ) return Value.TRUE;
			return Value.FALSE;
		}
		return null;
	}

	/**
	 * Searches the whole subtree through getByName and findComponent.
	 */
	public final Node lookupObject(String id) {
		return getByName(id);
	}

	/**
	 * Tests that the child lies fully inside the vertical viewport: top at or below scrollY, and
	 * bottom within height less padding and bottomInset. A child taller than the container always
	 * counts as visible. Example: height 100, bottomInset 5, padding 0 and scrollY 0 make a child
	 * at y 80 with height 20 end at 100 > 95, so it is not visible.
	 */
	public final boolean isVisibleY(UiComponent s) {
		if (height >= s.height) {
			if ((((height + scrollY - (padding + bottomInset)) >= (s.y + s.height))
					&& (s.y >= (scrollY))))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Horizontal counterpart of isVisibleY, using scrollX, width and rightInset.
	 */
	public final boolean isVisibleX(UiComponent s) {
		if (width >= s.width) {
			if ((((width + scrollX - (padding + rightInset)) >= (s.x + s.width))
					&& (s.x >= (scrollX))))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Partial overlap on both axes, the looser test that moveFocus and stepScroll apply in
	 * scrollable containers. A child larger than the container in either dimension counts as
	 * overlapping.
	 */
	public final boolean overlapsViewport(UiComponent s) {
		if (height >= s.height && width >= s.width) {
			if (((height + scrollY - (padding + bottomInset)) > s.y && (s.y + s.height >= (scrollY)))
					&& ((width + scrollX - (padding + rightInset)) >= (s.x) && (s.x + s.width >= (scrollX))))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	// direction 0 scrolls horizontally, 1 vertically
	public final void ensureVisible(byte direction, UiComponent node) {
		// Only the targets change here, and stepScroll animates. With autoscroll, the target
		// jumps so the node's far edge meets the viewport edge, or its near edge when it lies
		// before the viewport. Example: width 200, rightInset 5, padding 0, scrollX 0 and a node
		// right edge of 250 give targetScrollX 55. Without autoscroll, a scrollable container only
		// nudges by scrollStep per call.
		if (direction == 0) {
			if ((flags & 0x40) != 0) {
				if ((node.x + node.width) > (width + scrollX - (rightInset + padding))) {
					targetScrollX = (node.x + node.width) - width + rightInset + padding;
				} else if (node.x < scrollX)
						targetScrollX = node.x;
			} else if (scrollable) {
				if ( node.x < scrollX) {
					targetScrollX -= scrollStep;
					// Each nudge is clamped so the target stays within the content range.
					clampScroll();
				} else if((width + scrollX - (rightInset + padding)) < (node.x + node.width)) {
					targetScrollX += scrollStep;
					clampScroll();
				}						
			}
		} else if (direction == 1) {
			if ((flags & 0x40) != 0) {
				if (node.y < scrollY)
						targetScrollY = node.y;
				else if ((height + scrollY - (bottomInset + padding)) < node.y + node.height) {
					targetScrollY = (node.y + node.height) - height + bottomInset + padding;
				}
			} else if (scrollable) {
				if ( node.y < scrollY) {
					targetScrollY -= scrollStep;
					clampScroll();
				} else if((height + scrollY - (bottomInset + padding)) < (node.y + node.height)) {
					targetScrollY += scrollStep;
					clampScroll();
				}
			}
		}
	}

	/**
	 * Returns null when the focused child handles this direction itself. Otherwise it returns the
	 * next child with bits 2 and 0x400000 after the focused one for down or right, or before it
	 * for up or left, wrapping round when bit 0x40000 is set. With nothing focused, it returns the
	 * last or first such child by direction.
	 */
	public final UiComponent findFocusTarget(Byte navDirection) {
		if(null != focusedChild && focusedChild.hasNavigation(navDirection)) return null;
		if(null != focusedChild) {
			int index = children.indexOf(focusedChild);
			int z;
			UiComponent control;
			if (navDirection == NAV_DOWN || navDirection == NAV_RIGHT) {
				if( index < children.size()) {
					try {
						z = index + 1;
						while (z < children.size()) {
							control = (UiComponent) children.elementAt(z);
							if ((control.flags & 2) != 0
								&& (control.flags & 0x400000) != 0) {
								return control;
							}
							z ++;
						}
					} catch (ArrayIndexOutOfBoundsException re) {
					}
				}
				// The wrapped scan starts at index 0 and can return the focused child itself when
				// it is the only candidate.
				if ((flags & 0x40000) == 0x40000) {
					z = 0;
					try {
						while (z < children.size()) {
							control = (UiComponent) children.elementAt(z);
							if (((control.flags & 2) != 0)
									&& ((control.flags & 0x400000) != 0)) {
								return control;
							}
							z ++;
						}
					} catch (ArrayIndexOutOfBoundsException re) {
					}
				}
			} else if (navDirection == NAV_UP || navDirection == NAV_LEFT) {
				// A focused child missing from the Vector gives index -1, and the backward search
				// is then skipped.
				if( index >= 0) {
					z = index - 1;
					while (z > -1) {
						control = (UiComponent) children.elementAt(z);
						if ((control.flags & 2) != 0
								&& ((control.flags & 0x400000) != 0)) {
							return control;
						}
						z --;
					}
					if ((flags & 0x40000) == 0x40000) {
						z = children.size() - 1;
						try {
							while (z >= 0) {
								control = (UiComponent) children.elementAt(z);
								if (((control.flags & 2) != 0)
										&& ((control.flags & 0x400000) != 0)) {
									return control;
								}
								z --;
							}
						} catch (ArrayIndexOutOfBoundsException re) {
						}
					}
				}
			}
		} else if(children.size() > 0 &&
				(navDirection == NAV_UP || navDirection == NAV_LEFT)) {
				// focus last focusable of children
				for (int z = children.size() - 1; z >= 0; z --) {
					UiComponent child = (UiComponent) children.elementAt(z);
					if (((child.flags & 2) != 0)
							&& ((child.flags & 0x400000) != 0)) {
						return child;
					}
				}
			} else if(children.size() > 0 &&
					(navDirection == NAV_DOWN || navDirection == NAV_RIGHT)) {
					// focus first focusable of children
					for (int z = 0; z < children.size(); z ++) {
						UiComponent child = (UiComponent) children.elementAt(z);
						if (((child.flags & 2) != 0)
								&& ((child.flags & 0x400000) != 0)) {
							return child;
						}
					}
				}
		return null;
	}
	
	/**
	 * Same scan as findFocusTarget, but it ignores the focused child's own navigation. When
	 * nothing here qualifies, it asks the enclosing container, so the answer covers the whole
	 * chain of containers.
	 */
	public final boolean hasFocusTarget(Byte navDirection) {
		int index = children.indexOf(focusedChild);
		int z;
		if (navDirection == NAV_DOWN || navDirection == NAV_RIGHT) {
			if( index < children.size()) {
				try {
					z = index + 1;
					while (z < children.size()) {
						UiComponent control = (UiComponent) children.elementAt(z);
						if ((control.flags & 2) != 0
								&& (control.flags & 0x400000) != 0) {
							return true;
						}
						z++;
					}
				} catch (ArrayIndexOutOfBoundsException re) {
				}
			}
			if ((flags & 0x40000) == 0x40000) {
				z = 0;
				try {
					while (z < children.size()) {
						UiComponent control = (UiComponent) children.elementAt(z);
						if (((control.flags & 2) != 0)
								&& ((control.flags & 0x400000) != 0)) {
							return true;
						}
						z++;
					}
				} catch (ArrayIndexOutOfBoundsException re) {
				}
			}
		} else if (navDirection == NAV_UP || navDirection == NAV_LEFT) {
			if( index >= 0) {
				z = index - 1;
				while (z > -1) {
					UiComponent control = (UiComponent) children.elementAt(z);
					if ((control.flags & 2) != 0
							&& ((control.flags & 0x400000) != 0)) {
						return true;
					}
					z--;
				}
				if ((flags & 0x40000) == 0x40000) {
					z = children.size() - 1;
					try {
						while (z >= 0) {
							UiComponent control = (UiComponent) children.elementAt(z);
							if (((control.flags & 2) != 0)
									&& ((control.flags & 0x400000) != 0)) {
								return true;
							}	
							z--;
						}
					} catch(ArrayIndexOutOfBoundsException re) {}
				}
			}
		}
		if( null != container ) return container.hasFocusTarget(navDirection);
		return false;
	}
	
	/**
	 * A fully visible target returns true so the caller goes on to move focus. A target out of
	 * view is scrolled toward when autoscroll is on and stays as candidate for stepScroll; in a
	 * scrollable container this needs it to overlap the viewport already. When nothing is
	 * consumed, a scrollable container shifts its target by scrollStep and returns whether
	 * clampScroll had to cut it back, while a non-scrollable one returns true.
	 */
	public final boolean moveFocus(Byte navDirection) {
		boolean consumed = false;
		if(null != (candidate = findFocusTarget(navDirection))) {
			if (isVisibleY(candidate) && isVisibleX(candidate)) {
				consumed = true;
				// A visible target needs no deferred focus, so the candidate is dropped. Otherwise
				// it stays for stepScroll.
				candidate = null;
			} else  if ((flags & 0x40) != 0) {
				if(!scrollable || overlapsViewport(candidate)) {					
					if (!isVisibleY(candidate)) ensureVisible((byte) 1, candidate);
					if (!isVisibleX(candidate)) ensureVisible((byte) 0, candidate);
					consumed = true;
				}
			}
			// If nothing inside held focus, the lowest eligible child is focused here, and false
			// stops handleKey from passing the key on.
			if( consumed && null == focusedChild ) {
				focusLowestIndexChild(this);
				return false;
			} else if(consumed) return true;
		}
		if (scrollable) {
			if (navDirection == NAV_UP) {
				targetScrollY -= scrollStep;
			} else if (navDirection == NAV_DOWN) {
				targetScrollY += scrollStep;
			} else  if (navDirection == NAV_LEFT) {
				targetScrollX -= scrollStep;
			} else  if (navDirection == NAV_RIGHT) {
				targetScrollX += scrollStep;
			}
			return clampScroll();
		}
		return true;
	}

	/**
	 * Limits each target to the range from 0 to the content size minus the container size, plus
	 * inset and padding. When the content fits, any nonzero target goes back to 0. Example:
	 * contentHeight 400, height 100, bottomInset 5 and padding 0 give a largest targetScrollY of
	 * 305. Returns true when either target changed.
	 */
	private boolean clampScroll() {
		boolean didClamp = false;
		if(targetScrollX < 0 || (((contentWidth - width + rightInset + padding) < 0) && targetScrollX != 0)) {
			targetScrollX = 0;
			didClamp = true;
		} else if((contentWidth - width + rightInset + padding) > 0 && 
				(targetScrollX > (contentWidth - width + rightInset + padding))) {
			targetScrollX = contentWidth - width + rightInset + padding;
			didClamp = true;
		}
		if(targetScrollY < 0 || (((contentHeight - height + bottomInset + padding) < 0) && targetScrollY != 0)) {
			targetScrollY = 0;
			didClamp = true;
		} else if((contentHeight - height + bottomInset + padding) > 0 && 
				(targetScrollY > (contentHeight - height + bottomInset + padding))) {
			targetScrollY = contentHeight - height + bottomInset + padding;
			didClamp = true;
		}
		return didClamp;
	}

	/**
	 * Records the size before the superclass recomputes it, then updates every child. It relays
	 * out only when this container's own size changed.
	 */
	public void updateSize() {
		int w = width;
		int h = height;
		super.updateSize();
		try {
			for (int z = 0; z < children.size(); z ++) {
				((UiComponent) children.elementAt(z)).updateSize();
			}
		} catch( ArrayIndexOutOfBoundsException i) {}
		if(w != width || h != height) handleEvent(this, (byte) 119, null);
	}

	/**
	 * Returns the child relativeIndex places from current, or null when that lands outside the
	 * list. A current not in the list counts as index -1, so relativeIndex 1 then gives the first
	 * child.
	 */
	public final UiComponent getSibling(UiComponent current, int relativeIndex) {
		try {
			int index = children.indexOf(current);
			index = index + relativeIndex;
			if(index > -1 && index < children.size()) {
				return (UiComponent) children.elementAt(index);
			}
		} catch( ArrayIndexOutOfBoundsException arEx) {}
		return null;
	}

	/**
	 * The superclass layout runs first, then each child's, recursing through nested containers.
	 */
	public final void layoutChildren() {
		super.layoutChildren();
		try {
			for (int z = 0; z < children.size(); z ++) {
				((UiComponent) children.elementAt(z)).layoutChildren();
			}
		} catch( ArrayIndexOutOfBoundsException i) {}
	}

	/**
	 * Index of the first child with bits 2 and 0x400000, or -1 when there is none.
	 * lastFocusableIndex below is its mirror, and focusPrevious and focusNext compare these with
	 * their start index to decide when to wrap.
	 */
	private int firstFocusableIndex() {
		try {
			for (int z = 0; z < children.size(); z ++) {
				UiComponent cmp = (UiComponent) children.elementAt(z);
				if (((cmp.flags & 2) != 0)
						&& ((cmp.flags & 0x400000) != 0)) {
					return z;
				}
			}
		} catch( ArrayIndexOutOfBoundsException arEx) {}
		return -1;
	}
	
	private int lastFocusableIndex() {
		try {
			for (int z = children.size() - 1; z >= 0; z --) {
				UiComponent cmp = (UiComponent) children.elementAt(z);
				if (((cmp.flags & 2) != 0)
						&& ((cmp.flags & 0x400000) != 0)) {
					return z;
				}
			}
		} catch( ArrayIndexOutOfBoundsException arEx) {}
		return -1;
	}

	/**
	 * Node-typed entry point for adding. Nodes that are not UiComponents are ignored, and event
	 * 121 follows the relayout that addChild fires; insert below works the same way.
	 */
	public final void add(Node component) {
		if( component != null && component instanceof UiComponent) {
			try {
				addChild((UiComponent)component);
			} catch(ClassCastException csEx) { }
			handleEvent(this, (byte) 121, null);
		}
	}
	
	public final void insert(int relativeIndex, Node component) {
		if( component != null && component instanceof UiComponent) {
			try {
				insertChild((UiComponent)component, relativeIndex);
			} catch(ClassCastException csEx) { }
			handleEvent(this, (byte) 121, null);
		}
	}
	
	public final Node getAt(int relativeIndex) {
		try { return (Node) children.elementAt(relativeIndex); } catch (ArrayIndexOutOfBoundsException arEx) {}
		return null;
	}
	
	public final Node getByName(String identifier) {
		return findComponent(identifier);
	}

	/**
	 * Detaches a direct child by position and returns it.
	 */
	public final Node removeAt(int relativeIndex) {
		UiComponent child;
		if( null != (child = (UiComponent) children.elementAt(relativeIndex)) ) removeChild(child);
		return child;
	}

	public final Node removeByName(String identifier) {
		// Looks the name up depth-first and detaches the match through the removeChild of the
		// container that holds it.
		UiComponent child;
		if( null != (child = findComponent(identifier)) ) (child.container != null ? child.container : this).removeChild(child);		
		return child;
	}

	public final int size() {
		return children.size();
	}

	/**
	 * Adds every element of the group in order, skipping those that are not UiComponents. Each
	 * addChild relays out, and one event 121 follows at the end.
	 */
	public final void addAll(Group set) {
		if( null != set) {
			int z = 0;
			int capacity = set.size();
			while(z < capacity) {
				try {
					addChild((UiComponent) set.getAt(z));
				} catch (ClassCastException e) { }
				z++;
			}
			handleEvent(this, (byte) 121, null);
		}
	}

	public String getTypeName() {
		return"Container";
	}

	/**
	 * The absolute position is the sum of x over this container and every enclosing container;
	 * getScreenY does the same with y.
	 */
	public final int getScreenX() {
		if(container != null) return x + container.getScreenX();
		return x;
	}
	
	public final int getScreenY() {
		if(container != null) return y + container.getScreenY();
		return y;
	}

	/**
	 * Clears layoutDeferred first, because onReady, measureContent and updateScrollbars all return
	 * early while it is set. The children then finish, the size is refitted, and extents and
	 * scrollbars follow in that order. A second call does nothing.
	 */
	public void finishInit() {
		if (layoutDeferred) {
			layoutDeferred = false;
			try {
				for (int z = 0; z < children.size(); z ++) {
					UiComponent component = (UiComponent) children.elementAt(z);
					component.finishInit();
				}
			} catch(ArrayIndexOutOfBoundsException ae) { }
			onReady();
			measureContent();
			updateScrollbars();
		}
	}
	
	public final boolean pressScrollbar(int x, int y) {
		// The vertical bar is tested first. A press on the track outside the thumb jumps so the
		// thumb centres near the pointer. dragStartY is set in both cases so dragging follows.
		// Example: screenY 0, height 100, thumb 25, contentHeight 400 and a press at y 62 give
		// (62 - 12) * 400 / 100 = 200, limited to 400 - 100 = 300.
		dragStartY = -1;
		if(x > vThumbX && x < vThumbX + vThumbWidth &&
		   y > screenY && y < screenY + height - bottomInset - 2) {
			if(y <= vThumbY || y >= vThumbY + vThumbHeight) {
				int newY = ((y - screenY - (vThumbHeight >> 1)) * contentHeight) / height;
				if(newY < 0) newY = 0;
				if(newY > contentHeight - height + padding + bottomInset) newY = contentHeight - height + padding + bottomInset;
				scrollY = newY;
				targetScrollY = newY;
			}
			dragStartY = y;
			fireEvent((byte) 121, null);
			return true;
		} else if(y > hThumbY && y < hThumbY + hThumbHeight &&
				x > screenX && x < screenX + width - rightInset - 2) {
			if(x <= hThumbX || x >= hThumbX + hThumbWidth) {
				int newX = ((x - screenX - (hThumbWidth >> 1)) * contentWidth) / width;
				if(newX < 0) newX = 0;
				if(newX > contentWidth - width + padding + rightInset) newX = contentWidth - width + padding + rightInset;
				scrollX = newX;
				targetScrollX = newX;
			}
			dragStartX = x;
			fireEvent((byte) 121, null);
			return true;
		}
		return false;
	}

	/**
	 * Scales the pointer movement since the last event by content size over viewport size, so the
	 * content moves with the thumb, and scrollBy applies and clamps the result. Example: 10 pixels
	 * down with contentHeight 400 and a viewport of 100 scrolls 40.
	 */
	public final void dragScrollbar(int x, int y) {
		if(dragStartY > -1) {
			scrollBy(((y - dragStartY) * contentHeight) / (height - padding - bottomInset), 0);
			dragStartY = y;
		} else if(dragStartX > -1) {
			scrollBy(0, ((x - dragStartX) * contentWidth) / (width - padding - rightInset));
			dragStartX = x;
		} else return;
		fireEvent((byte) 121, null);
	}
	
	/**
	 * Ends whichever drag is active, vertical first, and fires event 121. The next paint then uses
	 * the normal thumb colour.
	 */
	public final void releaseScrollbar() {
		if(dragStartY > -1) dragStartY = -1;
		else if(dragStartX > -1) dragStartX = -1;
		else return;
		fireEvent((byte) 121, null);
	}

	/**
	 * A point the superclass reports as inside is tested against children only when it lies
	 * outside the right and bottom inset bands, where the scrollbars lie. Children are tried from
	 * last to first, so those painted later win. If no child claims the point, the container
	 * itself is returned.
	 */
	public final UiComponent hitTest(int x, int y) {
		UiComponent component;
		if( null != (component = super.hitTest(x, y)) ) {
			if(x < (screenRight - rightInset) && y < (screenBottom - bottomInset)) {
				try {
					for (int z = children.size() - 1; z >= 0; z --) {
						UiComponent child = (UiComponent) children.elementAt(z);
						UiComponent cmp = null;
						if( null != (cmp = child.hitTest(x, y) )) {
							return cmp;
						}
					}
				} catch(ArrayIndexOutOfBoundsException arEx) {}
			}
		}
		return component;
	}

}
