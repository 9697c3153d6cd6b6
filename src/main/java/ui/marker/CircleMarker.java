/*
 * Draws a filled circle marker centred on a point, sized from a SizeProvider's bounds. The radius
 * is half the larger side of those bounds and is recomputed on each update. Padding is added only
 * when drawing, not to the reported height.
 */
package ui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ui.target.SizeProvider;

public class CircleMarker implements Shape {
    private boolean autoSize = true;
    private int padding;
    private int radius;

    public CircleMarker(SizeProvider sizeProvider) {
        this(sizeProvider.getBounds());
    }

    public static int radiusOf(Rect rect) {
        // Uses integer division on the larger side; a 41x30 rectangle gives 41 / 2 = 20.
        return Math.max(rect.width(), rect.height()) / 2;
    }

    public CircleMarker(Rect rect) {
        this(radiusOf(rect));
    }

    public CircleMarker(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        int radius = this.radius;
        // A zero or negative radius draws nothing, even when padding is set.
        if (radius > 0) {
            canvas.drawCircle((float) x, (float) y, (float) (radius + this.padding), paint);
        }
    }

    @Override
    public void update(SizeProvider sizeProvider) {
        if (this.autoSize) {
            // autoSize starts true and nothing in this class clears it, so every update re-derives
            // the radius.
            this.radius = radiusOf(sizeProvider.getBounds());
        }
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getHeight() {
        // Diameter without padding; radius 20 with padding 4 still reports 40 although 48 is
        // drawn.
        return this.radius * 2;
    }
}
