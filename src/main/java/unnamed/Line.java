/*
 * Draws a straight line between two endpoints held in the parent's coordinates; the component's
 * own x, y, width and height are the endpoints' bounding box. Each coordinate property accepts
 * either a number or a percentage string. updateSize turns percentages into pixels against the
 * parent size, and onReady then recomputes the box. onMoved works the other way, translating both
 * endpoints so that they follow a new position of the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Line extends ColorBox {
	
	/*
	 * The element is defined by this two points. (0,0) is not 0,0 of the element, but the rectangle nearest to the top left point origin
	 */
	public int x1, y1, x2, y2;
	/**
	 * -1 means the endpoint coordinate is absolute; any other value is a percentage that
	 * updateSize recomputes.
	 */
	private int x2Percent = -1, y2Percent = -1;
	
	public Line(){
		x1 = y1 = x2 = y2 = 0;
	}
	
	/*
	 * Paint only the content. Note that the point is relative to the content area
	 */
	public void paintContent(Graphics graphics, int x, int y) {
		// Subtracting this.x and this.y turns parent coordinates into offsets from the content
		// origin passed in.
		graphics.setColor(labelColor);
		
		graphics.drawLine(
                x + x1 - this.x,
                y + y1 - this.y,
                x + x2 - this.x,
                y + y2 - this.y
        );
	}
	
    public boolean applyProperty(String property, Value value) {
        if ("x".equals((property))) {
            // A string ending in "%" is parsed without its last character, so "50%" stores 50 and
            // leaves x1 to updateSize.
            if (value.getType() == 2 && value.toString().indexOf("%") > -1)
            	specifiedXPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
			else {
				specifiedXPercent = -1;
				this.x1 = value.toInt();
			}
            
            // Percentages are resolved before onReady so the bounding box uses the new pixel
            // values.
            updateSize();
            onReady();
            return true;
        }
        else if ("y".equals((property))) {
            if (value.getType() == 2 && value.toString().indexOf("%") > -1)
            	specifiedYPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
			else {
				specifiedYPercent = -1;
				this.y1 = value.toInt();
			}
            
            updateSize();
            onReady();
            return true;
        }
        else if ("x2".equals((property))) {
            if (value.getType() == 2 && value.toString().indexOf("%") > -1)
				x2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
			else {
				x2Percent = -1;
				this.x2 = value.toInt();
			}
            
            updateSize();
            onReady();
            return true;
        }
        else if ("y2".equals((property))) {
            if (value.getType() == 2 && value.toString().indexOf("%") > -1)
				y2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
			else {
				y2Percent = -1;
				this.y2 = value.toInt();
			}
            
            updateSize();
            onReady();
            return true;
        }
        else if ("color".equals((property))) {
            this.labelColor = UiComponent.parseColor(value);
            return true;
        }
        else
            return super.applyProperty(property, value);
    }
    
    /**
     * Example: x1 = 10 and x2 = 4 give x = 4 and width = 10 - 4 + 1 = 7; the +1 counts both end
     * pixels.
     */
    public void onReady() {
    	if(layoutDeferred) return;
    	
    	x = Math.min(x1, x2);
    	y = Math.min(y1, y2);
    	
    	width = Math.max(x1, x2) - x + 1;
    	height = Math.max(y1, y2) - y + 1;
    }

    public Value getOwnProperty(String property) {
        if ("x".equals(property))
            return new Value(x1);
        else if ("y".equals(property))
            return new Value(y1);
        else if ("x2".equals(property))
            return new Value(x2);
        else if ("y2".equals(property))
            return new Value(y2);
        else if ("color".equals(property))
            return new Value(this.labelColor);
        else
            return super.getOwnProperty(property);
    }
    
    /**
     * Refreshes the parent's size first because every percentage below is taken of parentWidth or
     * parentHeight.
     */
    public void updateSize(){
    	// updates parent size if it is set with percent value
    	this.updateParentSize();
    	
    	// updates relative percent values if necessaries
    	if(this.specifiedXPercent > -1)
			this.x1 = UiComponent.percentOf(this.parentWidth, specifiedXPercent);
		
    	if(this.specifiedYPercent > -1)
			this.y1 = UiComponent.percentOf(this.parentHeight, specifiedYPercent);
    	
    	if(this.x2Percent > -1)
			this.x2 = UiComponent.percentOf(this.parentWidth, this.x2Percent);
    	
    	if(this.y2Percent > -1)
			this.y2 = UiComponent.percentOf(this.parentHeight, this.y2Percent);
    }
	
	public String getTypeName() {
		return "Line";
	}
	
	/**
	 * Keeps the endpoints in step with a moved box. If x1 = 10, x2 = 30 and x is now 50, the shift
	 * is 10 - 50 = -40, so x1 becomes 50 and x2 becomes 70.
	 */
	public void onMoved() {
		int xs = x1 < x2 ? x1 : x2;
		int ys = y1 < y2 ? y1 : y2;
		
		int x = xs - this.x;
		int y = ys - this.y;
		
		//checks if needs to reposition the element
		if(x != 0){
			x1 = x1 - x;
			x2 = x2 - x;
		}
		
		if(y != 0){
			y1 = y1 - y;
			y2 = y2 - y;
		}
	};
	
}
