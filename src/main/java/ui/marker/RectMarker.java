/*
 * Draws a filled rectangle marker centred on a point, using bounds kept around the origin and
 * shifted by the draw position. Width and height come from a Rect at construction and from the
 * SizeProvider on each update. In unbounded mode the width is pinned to Integer.MAX_VALUE, making
 * a full-width band. Padding widens every side only at draw time.
 */
package ui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ui.target.SizeProvider;

public class RectMarker implements Shape {
    private boolean autoSize = true;
    private Rect bounds;
    private int height = 0;
    private int padding;
    /**
     * When true, width ignores the source rectangle and is pinned to Integer.MAX_VALUE.
     */
    private boolean unbounded;
    private int width = 0;

    public RectMarker(Rect rect, boolean unbounded) {
        this.unbounded = unbounded;
        this.height = rect.height();
        if (unbounded) {
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = rect.width();
        }
        updateBounds();
    }

    private void updateBounds() {
        // Each half is integer-divided, so odd sizes lose one pixel: 41 by 31 gives (-20, -15, 20,
        // 15), 40 by 30. An unbounded width yields a horizontal extent of -1073741823 to
        // 1073741823.
        this.bounds = new Rect(-this.width / 2, -this.height / 2, this.width / 2, this.height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // An empty rectangle, for example from zero height, is not drawn even if padding would
        // give it size.
        if (!this.bounds.isEmpty()) {
            // Padding is subtracted from left and top and added to right and bottom, so padding 4
            // grows each dimension by 8.
            canvas.drawRect((float) ((this.bounds.left + x) - this.padding), (float) ((this.bounds.top + y) - this.padding), (float) ((this.bounds.right + x) + this.padding), (float) ((this.bounds.bottom + y) + this.padding), paint);
        }
    }

    @Override
    public void update(SizeProvider sizeProvider) {
        if (this.autoSize) {
            Rect providerBounds = sizeProvider.getBounds();
            this.height = providerBounds.height();
            if (this.unbounded) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = providerBounds.width();
            }
            // Bounds must be rebuilt after width and height change, because draw reads only
            // bounds.
            updateBounds();
        }
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getHeight() {
        // Returns the unpadded height taken from the source bounds, not the halved bounds extent.
        return this.height;
    }
}
