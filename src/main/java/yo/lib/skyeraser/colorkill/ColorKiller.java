/*
 * Removes a region from a result bitmap, starting at a chosen pixel of a source bitmap, using
 * native HSV routines from the "hsv" library. The caller sets the source and result bitmaps, then
 * calls eraseAt with a point. The native processHsv works from that pixel with the mode given at
 * construction. If a mask bitmap is present, its opaque area is then cut out of the result.
 * Thresholds are pushed to the native side at construction, and again whenever the sensitivity
 * changes.
 */
package yo.lib.skyeraser.colorkill;

import hsv.HsvThresholds;
import hsv.ThresholdUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ColorKiller {
    private static final String CLASS_NAME = ColorKiller.class.getCanonicalName();
    public static final int[] DEFAULT_THRESHOLDS = {40, 10, 10};
    private float hueThreshold = 70.0f;
    private HsvThresholds hsvThresholds = new HsvThresholds(50);
    private final int mode;
    private Bitmap maskBitmap;
    private Bitmap resultBitmap;
    private int sensitivity = 50;
    private Bitmap sourceBitmap;
    private float saturationThreshold = 0.15f;
    private float valueThreshold = 70.0f;

    private native void processHsv(Bitmap source, Bitmap result, Bitmap mask, int row, int column, int mode);

    private native void updateHSVThresholds(float hueLower, float hueUpper, float saturationLower, float saturationUpper, float valueLower, float valueUpper);

    private native void updateThresholdValues(float hue, float saturation, float value);

    public ColorKiller(int mode) {
        this.mode = mode;
        initThresholds();
    }

    private void initThresholds() {
        // Sends the starting thresholds to native code before any erase: hue 70, saturation 0.15,
        // value 70.
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    /**
     * Returns false and changes nothing when there is no source or the point lies outside it.
     */
    public boolean eraseAt(float x, float y) {
        Bitmap sourceBitmap = this.sourceBitmap;
        if (sourceBitmap == null) {
            return false;
        }
        int height = sourceBitmap.getHeight();
        int width = this.sourceBitmap.getWidth();
        // The cast truncates toward zero. With width 100, x = 99.9 gives column 99 and is
        // accepted, while x = 100 is rejected. Likewise y = -0.5 becomes row 0 and passes the
        // check.
        int row = (int) y;
        if (row < 0 || row >= height) {
            return false;
        }
        int column = (int) x;
        if (column < 0 || column >= width) {
            return false;
        }
        // No mask is passed to the native call; masking is applied separately below.
        processHsv(this.sourceBitmap, this.resultBitmap, null, row, column, this.mode);
        if (this.maskBitmap != null) {
            // Cut the masked area out of the result
            Canvas canvas = new Canvas(this.resultBitmap);
            Paint paint = new Paint();
            // DST_OUT keeps the result only where the mask is transparent, scaling its alpha by
            // one minus the mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, paint);
        }
        return true;
    }

    public float getHueThreshold() {
        return this.hueThreshold;
    }

    public float getSaturationThreshold() {
        return this.saturationThreshold;
    }

    public float getValueThreshold() {
        return this.valueThreshold;
    }

    /**
     * Recycling frees the mask's pixel memory. Clearing the field makes later eraseAt calls skip
     * the masking step instead of drawing a recycled bitmap.
     */
    public void recycleMask() {
        Bitmap bitmap = this.maskBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.maskBitmap = null;
        }
    }

    public void setResultBitmap(Bitmap bitmap) {
        this.resultBitmap = bitmap;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    /**
     * Sets the level, lets ThresholdUtils adjust the bounds, then sends bounds 0, 1 and 2 to
     * native code as the hue, saturation and value lower/upper pairs.
     */
    public void setSensitivity(int level) {
        HsvThresholds hsvThresholds = this.hsvThresholds;
        hsvThresholds.setLevel(level);
        ThresholdUtils.adjust(this.hsvThresholds);
        updateHSVThresholds(hsvThresholds.getLowerBounds()[0], hsvThresholds.getUpperBounds()[0], hsvThresholds.getLowerBounds()[1], hsvThresholds.getUpperBounds()[1], hsvThresholds.getLowerBounds()[2], hsvThresholds.getUpperBounds()[2]);
    }

    static {
        // Loads the native library when the class initializes, before any native method can run.
        // If the library is missing, this throws UnsatisfiedLinkError.
        System.loadLibrary("hsv");
    }
}
