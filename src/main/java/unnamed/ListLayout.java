/*
 * Places a container's children either stacked along one axis or in a grid with a fixed number of
 * columns, and records how far they reach. measureContent resets the shared running offset, places
 * each child through layoutItem, and grows contentWidth and contentHeight to the furthest child
 * edge. applyProperty places the children again when padding or column count change, and
 * updateSize measures again after the superclass resizes.
 */
package unnamed;

public final class ListLayout extends ScrollContainer
        implements EventHandler, ComponentSource, MessageListener {
    /**
     * offset is the running stack position shared across layoutItem calls, so each pass must reset
     * it to 0 first.
     */
    private int itemPadding = 2, offset = 0, columns = 1;
    private boolean isList = true;

    private void layoutItem(UiComponent item) {
        if (isList) {
            // flag 8192 selects horizontal stacking instead of vertical
            if ((flags & 8192) == 0) {
                item.y = offset;
                // With padding 2 and heights 10 and 20, the items land at y 0 and 12, and offset
                // ends at 34.
                offset += item.height + itemPadding;
            } else {
                item.x = offset;
                offset += item.width + itemPadding;
            }
        } else {
            // grid placement by position in the child list
            int index = children.indexOf(item);
            // With 3 columns, index 4 gives row 1 and column 1, so width 10 and padding 2 put x at
            // 2 + 1*12 = 14; zero columns throws ArithmeticException.
            int row = index / columns;
            int column = index % columns;

            item.x = itemPadding + column * (item.width + itemPadding);
            item.y = itemPadding + row * (item.height + itemPadding);
        }
        item.onMoved();
    }

    public final Value getOwnProperty(String name) {
        if (name.equals("itempadding"))
            return new Value(itemPadding);
        if (name.equals("columns"))
            return new Value(columns);
        return super.getOwnProperty(name);
    }

    public final boolean applyProperty(String name, Value value) {
        boolean handled = true, layout = false;

        if (name.equals("itempadding")) {
            itemPadding = value.toInt();
            layout = true;
        } else if (name.equals("columns")) {
            columns = value.toInt();
            layout = true;
        } else if (name.equals("isList")) {
            isList = value.toBoolean();
        } else if (name.equals("displaymethod")) {
            if ("horiz".equals(value.toString()))
                flags |= 8192;
            else
                flags &= ~8192;
        } else
            handled = super.applyProperty(name, value);

        // isList and displaymethod leave layout false, so they apply at the next measureContent or
        // updateSize.
        if (layout) {
            offset = 0;
            for (int i = 0; i < children.size(); i++) {
                UiComponent item = (UiComponent) children.elementAt(i);
                layoutItem(item);
            }
            measureContent();
        }

        return handled;
    }

    public final void measureContent() {
        contentHeight = 0;
        contentWidth = 0;
        offset = 0;
        for (int i = 0; i < children.size(); i++) {
            UiComponent item = (UiComponent) children.elementAt(i);
            layoutItem(item);

            // Extents take the largest bottom and right edges, with no padding after the last
            // item.
            int h = item.y + item.height;
            contentHeight = (h > contentHeight) ? h : contentHeight;

            int w = item.x + item.width;
            contentWidth = (w > contentWidth) ? w : contentWidth;
        }
    }

    public final void updateSize() {
        // The superclass resizes first, then the children are placed and measured again.
        super.updateSize();
        measureContent();
    }

    public final String getTypeName() {
        return "List";
    }
}
