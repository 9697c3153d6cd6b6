/*
 * Draws a filled oval marker centred on a point, twice as wide as it is tall, with its radius
 * derived from a SizeProvider's bounds. The radius is half the larger side of the bounds and is
 * recomputed on each update. Padding enlarges the drawn oval but not the reported height.
 */
package ui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ui.target.SizeProvider;

public class OvalMarker implements Shape {
    private boolean autoSize = true;
    private int padding;
    private int radius;

    public OvalMarker(SizeProvider sizeProvider) {
        this(sizeProvider.getBounds());
    }

    public static int radiusOf(Rect rect) {
        return Math.max(rect.width(), rect.height()) / 2;
    }

    public OvalMarker(Rect rect) {
        this(radiusOf(rect));
    }

    public OvalMarker(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        int radius = this.radius;
        // Skips drawing for a zero or negative radius.
        if (radius > 0) {
            float size = (float) (radius + this.padding);
            float centerX = (float) x;
            float halfSize = size / 2.0f;
            float centerY = (float) y;
            // The horizontal half-extent is radius plus padding and the vertical half-extent is
            // half of that; radius 20 and padding 4 give size 24, an oval from x - 24 to x + 24
            // and y - 12 to y + 12, so 48 by 24.
            canvas.drawOval(new RectF(centerX - size, centerY - halfSize, centerX + size, centerY + halfSize), paint);
        }
    }

    @Override
    public void update(SizeProvider sizeProvider) {
        if (this.autoSize) {
            this.radius = radiusOf(sizeProvider.getBounds());
        }
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getHeight() {
        // Returns the bare radius, so the example above reports 20 while drawing 24 tall.
        return this.radius;
    }
}
