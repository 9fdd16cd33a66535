/*
 * Scrolls a container's children continuously in one direction and wraps the content around once
 * it has scrolled past its extent. Adding a child, or a 119 event from a child, grows the bounding
 * box and remeasures the content; contentRight and contentBottom then serve as the wrap limits in
 * stepScroll. Each stepScroll call moves scrollX or scrollY by a step derived from repeatInterval,
 * which holds the "speed" property. Properties set the speed, direction and scroll position, and
 * keys either move focus or fire the click action.
 */
package unnamed;

/**
 * Ticker container that keeps scrolling its children
 * in the set direction.
 */
public final class Ticker 
	extends ScrollContainer 
	implements EventHandler, ComponentSource {

	    // Dimensions of the contained content
	    private int contentHeight2, contentWidth2;

	    // The current scroll direction
	    private Byte direction;

	    // Bounding box enclosing all child components
	    private int minX, maxRight;
	    private int minY, maxBottom;
	    
	    // The focused child, if any
	    private UiComponent focusedItem = null;
	    private int contentBottom, contentRight;

	    /**
	     * Creates a new ticker ready for scrolling.
	     */
		public Ticker() {
			// The direction of the ticker
			direction = UiComponent.NAV_LEFT;
			// The default speed of 3 gives a step of (3 + 3) >> 2 = 1 pixel per stepScroll call.
			repeatInterval   = 3;
			fireEvent((byte) 1, null);
		}

		public final void addChild(UiComponent child) {
			child.eventHandler = this;
			child.setContainer(this);
			child.flags &= ~2;
			// The vector is trimmed after every add, so its capacity stays at the child count.
			this.children.addElement(child);
			this.children.trimToSize();
			// Update the size of the container
			handleEvent(this, (byte) 119, null);
		}

		public final synchronized void handleEvent(UiComponent source, byte type, Object data) {
			switch(type) {
				case 4:
					if (this.focusedItem != null) {
						if ((Byte)data == UiComponent.NAV_DOWN) {
							this.setFocused(false, UiComponent.NAV_DOWN);
						} else {
							this.setFocused(false, UiComponent.NAV_UP);
						}
						return;
					}
					break;
				// A child's size changed: extend the bounds and remeasure, then set flag 0x200000
				// instead of forwarding the event.
				case 119:
					this.updateBounds(source);
					this.measureContent();
					this.flags |= 0x200000;
					return;
				// Any event not handled here is passed on unchanged through fireEvent.
				default:
					this.fireEvent(type, data);
					break;
			}
		}

		/**
		 * This only grows the box. minX and minY start at 0, so they change only for children
		 * placed at negative coordinates.
		 */
		private final void updateBounds(UiComponent child) {
			// Grow the bounding box of the component with the addendum
			if (child.x + child.width > this.maxRight) {
				this.maxRight = child.x + child.width;
			}
			if (child.x < this.minX) {
				this.minX = child.x;
			}
			if (child.height + child.y > this.maxBottom) {
				this.maxBottom = child.height + child.y;
			}
			if (child.y < this.minY) {
				this.minY = child.y;
			}
			// Recompute the content extents
			this.measureContent();
		}

		/**
		 * Recomputes the content extents from the children.
		 */
		public final void measureContent() {
			// The extents are rebuilt from zero on every call, so a child placed wholly at
			// negative coordinates contributes 0.
			super.measureContent();
			this.contentRight = 0;
			this.contentBottom = 0;
			this.contentWidth2 = 0;
			this.contentHeight2 = 0;

			for(int i = 0; i < this.children.size(); i++) {
				UiComponent child = (UiComponent)this.children.elementAt(i);
				this.contentRight = (this.contentRight > child.x + child.width) ? this.contentRight : child.x + child.width;
				this.contentBottom = (this.contentBottom > child.y + child.height) ? this.contentBottom : child.y + child.height;

				// Horizontal tickers take the height from the lowest child edge and the width from
				// the widest child.
				if (this.direction == UiComponent.NAV_LEFT 
						|| this.direction == UiComponent.NAV_RIGHT) {
					this.contentHeight2 = (this.contentHeight2 > child.y + child.height) ? this.contentHeight2 : child.y + child.height;
					this.contentWidth2 = (this.contentWidth2 > child.width) ? this.contentWidth2 : child.width;
				} else {
					this.contentHeight2 = (this.contentHeight2 > child.height) ? this.contentHeight2 : child.height;
					this.contentWidth2 = (this.contentWidth2 > child.width) ? this.contentWidth2 : child.x + child.width;
				}
			}			
		}

	    // Moves the content one step and wraps around at the ends;
	    // returns whether the ticker keeps moving
	    public final boolean stepScroll() {
	    	// With a speed of 8 the step is (8 + 3) >> 2 = 2; with a speed of 0 it is 0, so the
	    	// content stays still.
	    	if(this.direction == UiComponent.NAV_UP) {
	    		if(this.scrollY < this.contentBottom) {
	    			this.scrollY += (this.repeatInterval + 3) >> 2;	    		
	    		} else {
	    			// The content restarts one view height below the top, so it enters again from
	    			// the bottom edge.
	    			this.scrollY = -this.height;
	    		}
	    	} else
	    	if(this.direction == UiComponent.NAV_DOWN) {
	    		if(this.scrollY > -this.height) {
	    			this.scrollY -= (this.repeatInterval + 3) >> 2;	    		
	    		} else {
	    			this.scrollY = this.contentBottom;
	    		}
	    	} else
	    	if(this.direction == UiComponent.NAV_LEFT) {
	    		if(this.scrollX < this.contentRight) {
	    			this.scrollX += (this.repeatInterval + 3) >> 2;	    		
	    		} else {
	    			// The content restarts at -width, one view width before its start, so it
	    			// enters again from the right edge.
	    			this.scrollX = -this.width;
	    		}
	    	} else
	    	if(this.direction == UiComponent.NAV_RIGHT) {
	    		if(this.scrollX > -this.width) {
	    			this.scrollX -= (this.repeatInterval + 3) >> 2;	    		
	    		} else {
	    			this.scrollX = this.contentRight;
	    		}
	    	}
	    	
	    	// Only a speed of 0 stops the ticker; negative speeds keep it running.
	    	return (repeatInterval != 0);
	    }

	    public final boolean applyProperty(String key, Value value) {
	        if ("speed".equals(key)) {
	        	this.repeatInterval = value.toInt();
	        	return true;
	        } else if ("direction".equals(key)) {
	            // Any value that is not "down", "right" or "up" selects left.
	            this.direction = "down".equals(value.toString()) ? UiComponent.NAV_DOWN : 
	            		"right".equals(value.toString()) ? UiComponent.NAV_RIGHT :
	                         "up".equals(value.toString()) ? UiComponent.NAV_UP :
	                         UiComponent.NAV_LEFT;
	            return true;
	        } else if (key.equals("xscrollpos")) {
	            this.scrollX = value.toInt();
	            // The target is set as well, so the current and target positions agree after a
	            // direct assignment.
	            this.targetScrollX = this.scrollX;
	            return true;
	        } else
	        if (key.equals("yscrollpos")) {
	            this.scrollY = value.toInt();
	            this.targetScrollY = this.scrollY;
	            return true;
	        }

	        // Any keys not handled here fall through to the container's own properties.
	        return super.applyProperty(key, value);
	    }

		public final Value getOwnProperty(String key) {
	        if (key.equals("speed")) {
	        	return new Value(this.repeatInterval);
	        } else if ("direction".equals(key)) {
	            return this.direction == UiComponent.NAV_DOWN ? new Value("down") : 
	            		this.direction == UiComponent.NAV_RIGHT ? new Value("right") :
	                         this.direction == UiComponent.NAV_UP ? new Value("up") :
	                         new Value("left");
	        }
	        return super.getOwnProperty(key);
		}

		public final boolean handleKey(int keyCode) {
	        switch (keyCode) {
	            case -5:
	                // Without a click action the key is still reported as handled.
	                if (this.clickAction != null) {
	                    this.fireEvent((byte) 118, this.clickAction);
	                }
	                break;
	            case -4:
	                if (!this.dispatchNavigation(UiComponent.NAV_RIGHT)) {
	                    if (this.hasFocusTarget(UiComponent.NAV_RIGHT)) {
	                        // A right move that no child takes hands focus away with NAV_DOWN, and
	                        // a left move uses NAV_UP.
	                        this.setFocused(false, UiComponent.NAV_DOWN);
	                    }
	                }
	                break;
	            case -3:
	                if (!this.dispatchNavigation(UiComponent.NAV_LEFT)) {
	                    if (this.hasFocusTarget(UiComponent.NAV_LEFT)) {
	                        this.setFocused(false, UiComponent.NAV_UP);
	                    }
	                }
	                break;
	            case -2:
	                if (!this.dispatchNavigation(UiComponent.NAV_DOWN)) {
	                    if (this.hasFocusTarget(UiComponent.NAV_DOWN)) {
	                        this.setFocused(false, UiComponent.NAV_DOWN);
	                    }
	                }
	                break;
	            case -1:
	                if (!this.dispatchNavigation(UiComponent.NAV_UP)) {
	                    if (this.hasFocusTarget(UiComponent.NAV_UP)) {
	                        this.setFocused(false, UiComponent.NAV_UP);
	                    }
	                }
	            	break;
	            default:
	            	// Other keys return whatever the delegate reports, while every case above
	            	// returns true.
	            	return this.dispatchKeyToDelegate(keyCode);
	        }
	        return true;
		}

		public final String getTypeName() {
			return "Ticker";
		}
	}
