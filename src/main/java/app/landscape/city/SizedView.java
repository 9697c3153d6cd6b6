/*
 * A colour rectangle sized at construction that also stores an offset and a visibility flag. This
 * class only keeps those two values and reads them back.
 */
package app.landscape.city;

import rs.lib.mp.pixi.ColorRect;

public final class SizedView extends ColorRect {
    private float offset;
    private boolean visible;

    public SizedView(float width, float height) {
        setSize(width, height);
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final float getOffset() {
        return this.offset;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setOffset(float offset) {
        this.offset = offset;
    }
}
