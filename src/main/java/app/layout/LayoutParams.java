/*
 * Mutable layout box. Position and size start at zero, minimum sizes at NaN, and maximum sizes at
 * positive infinity.
 */
package app.layout;

public final class LayoutParams {
    public float x;
    public float y;
    public float width;
    public float height;
    public float minWidth = Float.NaN;
    public float minHeight = Float.NaN;
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
}
