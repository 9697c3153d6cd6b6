package ui.target;

import android.graphics.Rect;

/**
 * Gives the bounds of the target that a marker shape is sized to.
 */
public interface SizeProvider {
    Rect getBounds();
}
