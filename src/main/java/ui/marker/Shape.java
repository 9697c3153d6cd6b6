/*
 * Declares the marker contract: draw at a centre point, report a height, take padding, and resize
 * from a SizeProvider.
 */
package ui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

import ui.target.SizeProvider;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int x, int y);

    int getHeight();

    void setPadding(int padding);

    void update(SizeProvider sizeProvider);
}
