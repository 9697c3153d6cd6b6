/*
 * Mutable rectangle made of four float edges, all zero initially.
 */
package app.layout;

public final class RectF2 {
    public float bottom;
    public float left;
    public float right;
    public float top;
}
