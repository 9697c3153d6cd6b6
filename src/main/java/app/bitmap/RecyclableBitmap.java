/*
 * Wraps an Android Bitmap as a GlyphMetrics whose release recycles the bitmap, when one is set,
 * and clears the inherited texture reference.
 */
package app.bitmap;

import android.graphics.Bitmap;

import app.menu.GlyphMetrics;

public final class RecyclableBitmap extends GlyphMetrics {
    public Bitmap bitmap;

    public RecyclableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void release() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.texture = null;
    }
}
