package dragonBones.objects;

/**
 * A bone's transform: position, skew (rotation, radians) and scale. In a bone's origin it is
 * the rest pose; in a keyframe it is the offset from the rest pose (scale multiplies it).
 */
public class DBTransform {
    public float x;
    public float y;
    public float skewX;
    public float skewY;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public DBTransform() {
    }

    public DBTransform(float x, float y, float skewX, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.skewX = skewX;
        this.skewY = skewX;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void copyFrom(DBTransform t) {
        x = t.x;
        y = t.y;
        skewX = t.skewX;
        skewY = t.skewY;
        scaleX = t.scaleX;
        scaleY = t.scaleY;
    }
}
