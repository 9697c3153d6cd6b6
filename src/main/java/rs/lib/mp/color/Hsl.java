package rs.lib.mp.color;

/**
 * A colour as hue (0..360), saturation and lightness (0..1).
 */
public class Hsl {
    public float h;
    public float s;
    public float l;

    public float getHue() {
        return h;
    }

    public void setHue(float h) {
        this.h = h;
    }

    public float getSaturation() {
        return s;
    }

    public void setSaturation(float s) {
        this.s = s;
    }

    public float getLightness() {
        return l;
    }

    public void setLightness(float l) {
        this.l = l;
    }
}
