/*
 * Holds one mutable gradient stop; GradientUtils.computeColor walks a list of these in order,
 * matching position and blending color and alpha between neighbours.
 */
package gradient;

/**
 * One stop of a colour gradient: an 0xRRGGBB colour with its alpha (0..1) at a position (0..255).
 */
public class GradientControlPoint {
    private int color;
    private float position;
    private float alpha;

    /**
     * Values are stored as given, with no range check.
     */
    public GradientControlPoint(int color, float position, float alpha) {
        this.color = color;
        this.position = position;
        this.alpha = alpha;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public GradientControlPoint copy() {
        return new GradientControlPoint(color, position, alpha);
    }

    @Override
    public String toString() {
        // Integer.toHexString drops leading zeros: a colour of 0x00ff00 prints as ff00.
        return "position=" + position + ", color=" + Integer.toHexString(color) + ", alpha=" + alpha;
    }
}
