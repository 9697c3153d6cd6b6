package particles;

import java.util.Arrays;

/**
 * A 2D vector over a float array of 2 (data() hands the array to GL uniforms). plus, minus,
 * times, multiply and swap give new vectors; normalize changes this one.
 */
public class Vector2 {
    private final float[] data = new float[2];

    public Vector2() {
    }

    public Vector2(float x, float y) {
        data[0] = x;
        data[1] = y;
    }

    public float[] data() {
        return data;
    }

    public float getX() {
        return data[0];
    }

    public void setX(float x) {
        data[0] = x;
    }

    public float getY() {
        return data[1];
    }

    public void setY(float y) {
        data[1] = y;
    }

    public void set(float x, float y) {
        data[0] = x;
        data[1] = y;
    }

    public Vector2 plus(Vector2 v) {
        return new Vector2(data[0] + v.data[0], data[1] + v.data[1]);
    }

    public Vector2 minus(Vector2 v) {
        return new Vector2(data[0] - v.data[0], data[1] - v.data[1]);
    }

    public Vector2 times(float f) {
        return new Vector2(data[0] * f, data[1] * f);
    }

    /**
     * Component by component.
     */
    public Vector2 multiply(Vector2 v) {
        return new Vector2(data[0] * v.data[0], data[1] * v.data[1]);
    }

    public Vector2 swap() {
        return new Vector2(data[1], data[0]);
    }

    public float dot(Vector2 v) {
        return data[0] * v.data[0] + data[1] * v.data[1];
    }

    /**
     * Turned by degrees, counterclockwise in x-right, y-up terms.
     */
    public Vector2 rotated(float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    public Vector2 rotate(float degrees) {
        return rotated(degrees);
    }

    public float length() {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1]);
    }

    /**
     * Scales this vector to length 1; a zero vector stays zero.
     */
    public Vector2 normalize() {
        float len = length();
        if (len != 0f) {
            data[0] /= len;
            data[1] /= len;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector2 && Arrays.equals(data, ((Vector2) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "(" + data[0] + ", " + data[1] + ")";
    }
}
