/*
 * Lays out one row for a layout: it measures the children, grows the box to the minimums in the
 * params, places each child from left to right, and writes the box into the given rect, which it
 * also returns. Children without a size count as zero wide and zero high.
 */
package app.layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Sizeable;

/**
 * Places the children in a row, gap apart. Align places the row within the minimum width and
 * vertical align each child within the row height: 0 start, 1 center, 2 end.
 */
public final class HorizontalLayout implements LayoutTransformer {
    private float gap;
    private int align;
    private int verticalAlign;
    private float padding;

    public void setGap(float value) {
        gap = value;
    }

    public void setAlign(int value) {
        align = value;
    }

    /**
     * Space kept free on every side of the row.
     */
    public void setPadding(float value) {
        padding = value;
    }

    public void setVerticalAlign(int value) {
        verticalAlign = value;
    }

    private static float widthOf(Object child) {
        return child instanceof Sizeable ? ((Sizeable) child).getWidth() : 0f;
    }

    private static float heightOf(Object child) {
        return child instanceof Sizeable ? ((Sizeable) child).getHeight() : 0f;
    }

    @Override
    public RectF2 transform(ArrayList children, LayoutParams params, RectF2 rect) {
        int n = children.size();
        // With three children 10, 20 and 30 wide, gap 5 and padding 2: 60 + 5 * 2 + 2 * 2 = 74.
        float contentWidth = (n > 0 ? gap * (n - 1) : 0f) + 2 * padding;
        float contentHeight = 2 * padding;
        for (int i = 0; i < n; i++) {
            contentWidth += widthOf(children.get(i));
            contentHeight = Math.max(contentHeight, heightOf(children.get(i)) + 2 * padding);
        }
        // A NaN minimum means no minimum; a larger minimum leaves spare room that align then uses.
        float width = Float.isNaN(params.minWidth) ? contentWidth : Math.max(contentWidth, params.minWidth);
        float height = Float.isNaN(params.minHeight) ? contentHeight : Math.max(contentHeight, params.minHeight);
        float x = params.x + padding;
        if (align == 1) {
            x += (width - contentWidth) / 2;
        } else if (align == 2) {
            x += width - contentWidth;
        }
        for (int i = 0; i < n; i++) {
            // Every child must be a DisplayObject, or this cast throws ClassCastException.
            DisplayObject child = (DisplayObject) children.get(i);
            float h = heightOf(child);
            float y = params.y + padding;
            if (verticalAlign == 1) {
                // Centres the child in the height inside the padding: with height 50, padding 5
                // and a child 20 high, y is 5 + (50 - 10 - 20) / 2 = 15.
                y += (height - 2 * padding - h) / 2;
            } else if (verticalAlign == 2) {
                y += height - 2 * padding - h;
            }
            child.setX(x);
            child.setY(y);
            x += widthOf(child) + gap;
        }
        rect.left = params.x;
        rect.top = params.y;
        rect.right = params.x + width;
        rect.bottom = params.y + height;
        return rect;
    }
}
