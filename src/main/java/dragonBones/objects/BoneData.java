package dragonBones.objects;

/**
 * A bone of an armature: its parent bone (null for a root bone), its rest pose and the name of
 * the atlas image it shows (null: none).
 */
public class BoneData {
    public final String name;
    public final String parent;
    public final DBTransform origin;
    public final String displayName;

    public BoneData(String name, String parent, DBTransform origin, String displayName) {
        this.name = name;
        this.parent = parent;
        this.origin = origin;
        this.displayName = displayName;
    }
}
