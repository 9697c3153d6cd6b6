/*
 * Implements the marker Shape as a no-op that draws nothing, reports height 0 and ignores padding
 * and updates.
 */
package ui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

import ui.target.SizeProvider;

public class EmptyMarker implements Shape {
    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void setPadding(int padding) {
    }

    @Override
    public void update(SizeProvider sizeProvider) {
    }
}
