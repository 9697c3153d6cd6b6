package particles;

import rs.lib.mp.gl.core.Color2;

/**
 * Four floats, handed to shaders as a vec4. plus, minus, times, swapped and toVector give new
 * vectors; the setters change this one.
 */
public class Vector4 {
    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Vector4() {
        this(0f, 0f, 0f, 0f);
    }

    public Vector4(float v) {
        this(v, v, v, v);
    }

    public Vector4(Color2 c, float w) {
        this(c.getR(), c.getG(), c.getB(), w);
    }

    /**
     * a in x and y, b in z and w.
     */
    public Vector4(Vector2 a, Vector2 b) {
        this(a.getX(), a.getY(), b.getX(), b.getY());
    }

    /**
     * The 2x2 rotation matrix of the angle (radians), column by column.
     */
    public static Vector4 fromRotation(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new Vector4(c, s, -s, c);
    }

    public float[] toArray() {
        return new float[]{x, y, z, w};
    }

    public float[] data() {
        return toArray();
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public float getW() { return w; }
    public void setX(float v) { x = v; }
    public void setY(float v) { y = v; }
    public void setZ(float v) { z = v; }
    public void setW(float v) { w = v; }

    public float getAt(int i) {
        switch (i) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            case 3: return w;
            default: throw new IndexOutOfBoundsException("index=" + i);
        }
    }

    public void setAt(int i, float v) {
        switch (i) {
            case 0: x = v; break;
            case 1: y = v; break;
            case 2: z = v; break;
            case 3: w = v; break;
            default: throw new IndexOutOfBoundsException("index=" + i);
        }
    }

    /**
     * The colour goes to x, y and z; w stays.
     */
    public void setColor(Color2 c) {
        x = c.getR();
        y = c.getG();
        z = c.getB();
    }

    public Color2 toColor() {
        return new Color2(x, y, z);
    }

    public void setFrom(Vector4 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        w = v.w;
    }

    public Vector4 toVector() {
        return new Vector4(x, y, z, w);
    }

    /**
     * x and y exchanged.
     */
    public Vector4 swapped() {
        return new Vector4(y, x, z, w);
    }

    public Vector4 plus(Vector4 v) {
        return new Vector4(x + v.x, y + v.y, z + v.z, w + v.w);
    }

    public Vector4 plus(float f) {
        return new Vector4(x + f, y + f, z + f, w + f);
    }

    public Vector4 minus(float f) {
        return new Vector4(x - f, y - f, z - f, w - f);
    }

    public Vector4 times(float f) {
        return new Vector4(x * f, y * f, z * f, w * f);
    }
}
