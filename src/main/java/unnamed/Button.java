/*
 * Draws a clickable label with an optional icon and a tiled background, each with a normal and a
 * selected variant, and fires a click event when the fire key is pressed. Properties name the
 * images. applyProperty loads them, possibly asynchronously, and dispatch stores any late arrivals
 * under the pending bits in status. onReady sizes the button, wraps its text and sizes it again,
 * in that order. At paint time, drawBackground picks the renderer, line height and icon for the
 * current state, and paintContent relies on those choices when it places the icon and text with
 * computeIconPositions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Button component. Can have both an icon and a background image, each chosen according to the button state.
 * The text is the label itself.
 * When the fire key is pressed on the button a click event is fired.
 */
public final class Button extends TextLabel implements MessageListener {
	
	/*
	 * Name of the font to be used when button is active/selected
	 */
	private String selectedFontName;
	
	/**
	 * Built in rebuildRenderer only when a selected font name is set; otherwise stateRenderer
	 * falls back to the normal renderer.
	 */
	public TextRenderer selectedRenderer;
	
	/**
	 * 0 top, 1 middle, 2 bottom, as set by the valign property and read in computeIconPositions.
	 */
	public byte verticalAlign = 0;
	
	/**
	 * Both paddings are applied on both sides (shifted left by one to double them) in the size and
	 * position calculations.
	 */
	public int iconPadding = 0;
    public int labelPadding = 0;
	
	/**
	 * Reassigned by drawBackground on every paint to the renderer for the current state, so it is
	 * only valid after that call.
	 */
	public TextRenderer labelLayout = null;
	/**
	 * Chosen per paint by drawBackground from the images table, with the selected icon falling
	 * back to the normal one.
	 */
	public Image icon = null;

	private String bgImageName;
	private String iconName;
    private String selectedBgImageName;
	private String selectedIconName;
    private Image bgImage = null;
	
	/**
	 * 0: x, 1: y
	 */
	public int[][] iconPositions = null;

	/**
	 * This is only for "readonly" checkbox. Should be deleted
	 * when we have a checkbox component.
     */
    private boolean checked = false;
	
	/**
	 * Despite the name, onReady fills this from getIconImage, so it holds the current icon and is
	 * used only to narrow the wrap width.
	 */
	public Image background = null;

    /**
     * Indexed as images[state][kind]: state 0 normal, 1 selected (flag 8); kind 0 background, 1
     * icon. A null selected slot falls back to the normal slot.
     */
    private final Image[][] images = new Image[2][2];

	public Button() {
		flags |= 0x10;
		flags |= 2;
	}

	/**
	 * drawBackground must run first because it sets labelLayout, lineHeight and icon, which the
	 * position calculation and text drawing below depend on.
	 */
	public void paintContent(Graphics g, int x, int y) {
		drawBackground(g, x, y);
		iconPositions = computeIconPositions(lineHeight, icon);
		
		// draw icon first
		if(icon != null)
			g.drawImage(icon, iconPositions[0][0] + x, iconPositions[0][1] + y, Graphics.TOP | Graphics.LEFT);
				
		// draw text
		for(int i = 0; i < lines.length; i++){
			// The x anchor matches the alignment: for align 2 it is the centre (width / 2), for
			// align 1 it is the right edge left of the icon, otherwise the left edge after the
			// icon. Each line is offset downwards by i * lineHeight.
			if(align == 2)
                labelLayout.draw(g, lines[i], iconPositions[1][0] + x, iconPositions[1][1] + y + (i * lineHeight),
						Graphics.TOP | Graphics.HCENTER);
			else if(align == 1)
                labelLayout.draw(g, lines[i], iconPositions[1][0] + x, iconPositions[1][1] + y + (i * lineHeight),
						Graphics.TOP | Graphics.RIGHT);
			else
                labelLayout.draw(g, lines[i], iconPositions[1][0] + x, iconPositions[1][1] + y + (i * lineHeight),
						Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * After the base class handles focus, onReady recomputes width, wrapped lines and height for
	 * the current state.
	 */
	public void setFocused(boolean focused, Byte hint){
		super.setFocused(focused, hint);
		onReady();
	}
	
	/**
	 * Each arrow key first offers navigation to dispatchNavigation; if nothing takes it, focus is
	 * given up with a direction hint. Left gives the NAV_UP hint and right gives NAV_DOWN. All
	 * five handled codes report the key as consumed, and other codes go to the delegate.
	 */
	public boolean handleKey(int code){
		switch(code){
        case -3:
            if (dispatchNavigation(UiComponent.NAV_LEFT) == false) setFocused(false, UiComponent.NAV_UP);
            return true;
        case -4:
            if (dispatchNavigation(UiComponent.NAV_RIGHT) == false) setFocused(false, UiComponent.NAV_DOWN);
            return true;
        case -2:
            if (dispatchNavigation(UiComponent.NAV_DOWN) == false) setFocused(false, UiComponent.NAV_DOWN);
            return true;
        case -1:
            if (dispatchNavigation(UiComponent.NAV_UP) == false) setFocused(false, UiComponent.NAV_UP);
            return true;
        case -5:
            // Without an onclick property the fire key is still consumed but no event is sent.
            if(clickAction != null){
            	fireEvent((byte) 118, clickAction);
            }
            return true;
        default:
            return dispatchKeyToDelegate(code);
		}
	}

	public void onSelect(int index) {
		;
	}

	/**
	 * Only event 3 is handled, and it carries a loaded image whose key is compared with all four
	 * image names. If two properties name the same image, every matching slot is filled.
	 */
	public void dispatch(byte event, String contentKey, Object content) {
		switch(event) {
			case 3:
				Image image = (Image)content;
                if (contentKey.equals(bgImageName)) {
                    // Bits 1, 2, 4, 8 mark a pending fetch for bg, selected bg, icon and selected
                    // icon; waiting makes the loaded image written here land after applyProperty's
                    // assignment of loadImage's return value, not before it.
                    while ((status & 1) != 0) {
						try {
                            // wait until the fetch started in applyProperty has returned
                            Thread.sleep(10);
                        } catch(Exception e) {
                        }
					}
                    // Written only after the pending bit clears, so the async result overwrites
                    // whatever applyProperty stored rather than being overwritten by it.
                    images[0][0] = image;
                }
                if (contentKey.equals(selectedBgImageName)) {
                    while ((status & 2) != 0) {
						try {
                            Thread.sleep(10);
                        } catch(Exception e) {
                        }
					}
                    images[1][0] = image;
                }
                if (contentKey.equals(iconName)) {
                    while ((status & 4) != 0) {
						try {
                            Thread.sleep(10);
                        } catch(Exception e) {
                        }
					}
                    images[0][1] = image;
                }
                if (contentKey.equals(selectedIconName)) {
                    while ((status & 8) != 0) {
						try {
                            Thread.sleep(10);
                        } catch(Exception e) {
                        }
					}
                    images[1][1] = image;
                }
                // A newly arrived image can change both size and wrapping, so the layout is
                // rebuilt before listeners get event 121.
                onReady();
				fireEvent((byte) 121, this);
				break;
		}
	}
	
	/**
	 * Synchronized, so image callbacks and focus changes can't interleave layout passes. Width is
	 * computed first, the text is wrapped to it, and then height follows from the line count. For
	 * example, width 100, labelPadding 4, an icon 16 wide and iconPadding 2 give 100 - 8 - 20 = 72
	 * pixels for text.
	 */
	public synchronized void onReady(){
		if(layoutDeferred) return;
		
		if(fontDirty){
			rebuildRenderer();
			fontDirty = false;
		}
		autoSizeWidth();

		background = getIconImage();
		
		wrapWidth = width - (labelPadding << 1);
		
		// The icon takes horizontal space only when it sits beside the text; with align 2 it sits
		// above.
		if(background != null && align != 2){
			wrapWidth -= background.getWidth() + (iconPadding << 1);
		}
		
		wrapLines(stateRenderer());
		autoSizeHeight();
	}
	
	/**
	 * The selected renderer keeps the base font size and style and changes only the face and
	 * colour. With no selected font name, any earlier selectedRenderer is left as it was.
	 */
	public void rebuildRenderer(){
		super.rebuildRenderer();
		
		if(selectedFontName != null){
			selectedRenderer = TextRenderer.create(selectedFontName, fontSize, fontStyle);
			selectedRenderer.color = selectedLabelColor; 
		}
	}
	
    public boolean applyProperty(String property, Value value) {
        if (("bgimage".equals((property))) || ("src".equals(property))) {
            this.bgImageName = value.toString();
			if(this.bgImageName != null){
                // The pending bit is set only in async mode and is cleared once loadImage
                // returns.
                if (AppController.instance.asyncImages == true) {
                    // Marks that a fetch is in flight so dispatch waits before writing
                    // images[0][0]. The bit is cleared right after loadImage returns, whatever it
                    // returned.
                    status |= 1;
                }
                // This button is passed as the listener, which is how a later image arrives
                // through dispatch.
                images[0][0] = AppController.instance.storage.loadImage(this.bgImageName,
                    this, 1);
				status &= (~1);
			}
            return true;
        }
        else if ("icon".equals((property))) {
            this.iconName = value.toString();
            if(this.iconName != null){
                if (AppController.instance.asyncImages == true) {
                    status |= 4;
                }
                images[0][1] = AppController.instance.storage.loadImage(this.iconName,
                    this, 1);
                status &= (~4);
            }
            return true;
        }
        else if ("selectedbgimage".equals((property))) {
            this.selectedBgImageName = value.toString();
            if(this.selectedBgImageName != null){
                if (AppController.instance.asyncImages == true) {
                    status |= 2;
                }
                images[1][0] = AppController.instance.storage.loadImage(this.selectedBgImageName,
                        this, 1);
				status &= (~2);
			}
            return true;
        }
        else if ("selectedicon".equals((property))) {
            this.selectedIconName = value.toString();
            if(this.selectedIconName != null){
                if (AppController.instance.asyncImages == true) {
                    status |= 8;
                }
                images[1][1] = AppController.instance.storage.loadImage(this.selectedIconName,
                        this, 1);
				status &= (~8);
			}
            return true;
        } else if ("labelpadding".equals((property))) {
            this.labelPadding = value.toInt();
            return true;
        } else if ("iconpadding".equals((property))) {
            this.iconPadding = value.toInt();
            return true;
        }
        else if ("checked".equals((property))) {
            this.checked = value.toBoolean();
            return true;
        }
        else if ("selectedbordercolor".equals((property))) {
			this.flags |= 0x20;
			this.highlightColor = UiComponent.parseColor(value);
			return true;
		}
        else if ("valign".equals((property))) {
			// Values other than top, middle and bottom leave the current alignment.
			if("middle".equals(value.toString()))
				this.verticalAlign = 1;
			else if("bottom".equals(value.toString()))
				this.verticalAlign = 2;
			else if("top".equals(value.toString()))
				this.verticalAlign = 0;
			
			return true;
		}
		
        else if ("selectedfont".equals((property))) {
			// Only marks the font as dirty; the renderers are rebuilt on the next onReady.
			selectedFontName = value.toString();
			this.fontDirty = true;
			
			return true;
		}
        else if ("onclick".equals((property))) {
            // The script is parsed once here and held in clickAction for handleKey to fire.
            // extraText keeps the raw source.
            this.clickAction = new MenuCommand(componentName,
                4, 0,
                ScriptEngine.parse(value.toString()), value.toString(), this);
			this.extraText = value.toString();
            return true;
        } else {
            return super.applyProperty(property, value);
        }
    }

    /**
     * Only the image names, checked and selectedbordercolor are answered here. Paddings, valign,
     * selectedfont and onclick fall through to the base class.
     */
    public Value getOwnProperty(String property) {
        if ("bgimage".equals(property)) {
            return new Value(this.bgImageName);
        } else if ("icon".equals(property)) {
            return new Value(this.iconName);
        } else if ("selectedbgimage".equals(property)) {
            return new Value(this.selectedBgImageName);
        } else if ("selectedicon".equals(property)) {
            return new Value(this.selectedIconName);
        }
        else if ("checked".equals(property)) {
            return new Value(this.checked);
        }
		else if ("selectedbordercolor".equals(property)) {
			return new Value(highlightColor);
		} else {
            return super.getOwnProperty(property);
        }
    }
	
	/**
	 * Also sets the chosen renderer's colour on every call. When no selected renderer exists, the
	 * single shared renderer is recoloured each time the state changes.
	 */
	private TextRenderer stateRenderer(){
		TextRenderer layout = null;
		// flag 8: selected
		if((flags & 8) != 0){
			//FIXME: must check if we can keep this default-to-normal-when-selected policy 
			layout = selectedRenderer != null ? selectedRenderer : renderer; 
			layout.color = selectedLabelColor;
		}else{
			//make sure we have a default textlayout anyhow
			if(renderer == null)
				rebuildRenderer();
			
			layout = renderer;
			layout.color = labelColor;
		}
		
		return layout;
	}
	
	/**
	 * Compares the width of "X" as a measure of font width. On a tie the selected renderer wins,
	 * and the result is null only when neither renderer exists.
	 */
	private TextRenderer widerRenderer(){
		if(renderer != null){
			return selectedRenderer != null 
					? (renderer.measureWidth("X") > selectedRenderer.measureWidth("X")
							? renderer
							: selectedRenderer)
                    : renderer;
		}
		
		return selectedRenderer != null ? selectedRenderer : null;
	}
	
	/**
	 * Picks by lineHeight, with ties going to the selected renderer, so autoSizeHeight reserves
	 * room for the taller font.
	 */
	private TextRenderer tallerRenderer(){
		if(renderer != null){
            return selectedRenderer != null
                    ? (renderer.lineHeight > selectedRenderer.lineHeight
                            ? renderer
                            : selectedRenderer)
                    : renderer;
		}
		
		return selectedRenderer != null ? selectedRenderer : null;
	}
	
	/**
	 * Compute x,y positions of icon and text according to align, verticalAlign, paddings and icon.
	 */
	private int[][] computeIconPositions(int lineHeight, Image icon){
		// 0: x, 1: y
		int[][] iconPos = new int[2][2];
		// no text height when there are no lines or only a single empty one
		int textHeight = (lines != null && (lines.length != 1 || lines[0] != "")) ? lines.length * lineHeight : 0;
		
		// Horizontal pass; the first index is icon 0 or text 1, the second is x 0 or y 1. For
		// align 0 with iconPadding 2, labelPadding 4 and a 16-wide icon: icon x = 2, text x = 4 +
		// 4 + 16 = 24. For align 1 with width 100: icon x = 82, text right edge = 76.
		switch(align){
		case 0:
			if(icon != null){
				iconPos[0][0] = iconPadding;
				iconPos[1][0] = (iconPadding << 1) + labelPadding + icon.getWidth();
			}else
				iconPos[1][0] = labelPadding;
			
			break;
		case 1:
			if(icon != null){
				iconPos[0][0] = this.width - iconPadding - icon.getWidth();
				iconPos[1][0] = width - labelPadding - (iconPadding << 1) - icon.getWidth();
			}else
				iconPos[1][0] = width - labelPadding;
			
			break;
		case 2:
			if(icon != null){
				iconPos[0][0] = (width - icon.getWidth()) >> 1;
				//label under icon
				iconPos[1][1] = (iconPadding << 1) + labelPadding + icon.getHeight();
				//icon top padding
				iconPos[0][1] = iconPadding;
			}
			iconPos[1][0] = width >> 1;
			
			break;
		}
		
		// Vertical pass. Align 2 has already put the text y below the icon, so several cases
		// adjust that value instead of setting it.
		switch(verticalAlign){
		case 0:
			if(align != 2){
				iconPos[0][1] += iconPadding;
				iconPos[1][1] += labelPadding;
			}
			break;
		// For align 2, both y values first lose the icon's top padding. The block from icon top to
		// text bottom is then centred. Example: icon 16, iconPadding 2, labelPadding 4, textHeight
		// 12, height 60. The text y goes from 24 to 22 and the icon y to 0, so visualHeight = (22
		// + 12) / 2 = 17, the icon y becomes 13 and the text y becomes 35.
		case 1:
			if(align != 2){
				if(icon != null)
					iconPos[0][1] = (this.height - icon.getHeight()) >> 1;
				
				iconPos[1][1] = (height - textHeight) >> 1;
			}else{
				//icon top padding
				iconPos[1][1] -= iconPadding;
				iconPos[0][1] -= iconPadding;
				
				//compute vertical space visually used
				int visualHeight = ((iconPos[1][1] - iconPos[0][1]) + textHeight) >> 1;
				
				if(icon != null)
					iconPos[0][1] = ((height >> 1) - visualHeight);
				
				iconPos[1][1] += (height >> 1) - visualHeight;
			}
			break;
		case 2:
			if(icon != null){
				if(align == 2){
					//label under icon
					iconPos[0][1] = height - icon.getHeight() - iconPadding - (labelPadding << 1) - textHeight;
				}else{
					// For align 0 or 1 both y entries are still 0 here, so this reduces to height
					// minus icon height minus iconPadding.
					iconPos[0][1] = height - iconPos[0][1] - icon.getHeight() - iconPos[1][1] - iconPadding;
				}
			}
			
			iconPos[1][1] = (height - labelPadding - textHeight);
		}
		
		return iconPos;
	}
	
	
	private Image getIconImage(){
        int target = (flags & 8) != 0 ? 1 : 0;
        return this.images[target][1]  != null
                                        ? this.images[target][1]
                                        : this.images[0][1];
    }
	
	private Image getBgImage(){
        int target = (flags & 8) != 0 ? 1 : 0;
        return this.images[target][0]  != null
                                        ? this.images[target][0]
                                        : this.images[0][0];
    }
	
	/**
	 * An explicitly set width is kept as it is. A background image alone decides the width.
	 * Otherwise, for text 50 wide, labelPadding 4, icon 16 and iconPadding 2: align 0 or 1 gives
	 * 58 + 20 = 78, while align 2 gives max(58, 20) = 58.
	 */
	public void autoSizeWidth(){
		if(widthSet) return;
		width = 0;
		
		Image img = null;
		if((img = getBgImage()) != null){
			//get the edges of the image. We'll have the icon overlapping
            //but that's responsibility of the designer
			if(width < img.getWidth())
				width = img.getWidth();
		}else{
			// measure with the wider of the two fonts
			TextRenderer strongTextLayout = widerRenderer();
			
			width = strongTextLayout.measureWidth(text) 
					//label horizontal padding
					+ (labelPadding << 1);
			
			if((img = getIconImage()) != null){
				if(align == 2){
					if(img.getWidth() + (iconPadding << 1) > width)
						width = img.getWidth() + (iconPadding << 1);
				}
				else
					width += img.getWidth() + (iconPadding << 1);
			}
		}
		
		if(container != null)
			container.flags |= 0x200000;
	}
	
	/**
	 * With no background image, height is the text block plus padding. Align 2 stacks the icon and
	 * adds its height plus padding. Otherwise the icon matters only if it is taller. Example: one
	 * 12-pixel line plus 2 * 4 padding gives 20. A 24-high icon raises this to 24 + 4 = 28, while
	 * a 16-high one leaves 20.
	 */
	public void autoSizeHeight(){
		if(heightSet) return;
		height = 0;
		Image img = null;
		if((img = getBgImage()) != null){
			//get the height of the image. We'll have the icon overlapping
            //but that's responsibility of the designer
			if(height < img.getHeight())
				height = img.getHeight();
		}else{
			//line height
			height = tallerRenderer().lineHeight * lines.length
			//vertical padding
			+ (labelPadding << 1);

			if((img = getIconImage()) != null){
				// if text is under the icon... then
				if(align == 2)
					height += img.getHeight() + (iconPadding << 1);
				else{
					int minHeight = img.getHeight();
					if(minHeight > height)
						height = minHeight + (iconPadding << 1);
				}
				
			}
		}
		
		if(container != null)
			container.flags |= 0x200000;
	}
	
	/**
	 * Besides painting, this sets labelLayout, lineHeight and icon for paintContent. A colour of
	 * -1 counts as unset, and when no image or colour applies nothing is filled.
	 */
	public void drawBackground(Graphics g, int x, int y){
		// flag to know how to target the images array 
        int target = (flags & 8) != 0 ? 1 : 0;
		
		labelLayout = stateRenderer();
		lineHeight = labelLayout.lineHeight;
		
		// Get the correct images depending of the Selected state
		icon = this.images[target][1]  != null
		                                ? this.images[target][1]
                                        : this.images[0][1];

		bgImage = this.images[target][0]  != null
                                        ? this.images[target][0]
                                        : this.images[0][0];

		if(bgImage != null)
			UiComponent.drawTiledImage(g, bgImage, x, y, width, height);
		else{
			if(selectedBgColor != -1 && (flags & 8) != 0)
				g.setColor(selectedBgColor);
			else if(bgColor != -1)
				g.setColor(bgColor);
			else
				return;
			
			g.fillRect(x, y, width, height);
		}
	}
	
	public String getTypeName() {
		return "Button";
	}

}
