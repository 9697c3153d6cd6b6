package dragonBones;

import dragonBones.objects.DBTransform;
import fb.MpFbDisplayObject;
import fb.MpFbDisplayObjectHolder;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;

/**
 * A bone of an armature: a container placed by its rest pose (origin) plus the offset of the
 * playing animation; it holds its image (display) and its child bones. The image is built from
 * the sprite tree node of the bone; parts that the node names but does not show by itself
 * (clothes, hats) are added by name with the add* methods.
 */
public class Bone extends DisplayObjectContainer {
    private final DBTransform origin;
    private DisplayObject display;
    private SpriteTree spriteTree;

    public Bone(String name, DBTransform origin) {
        setName(name);
        this.origin = origin;
        applyPose(null);
    }

    public DBTransform getOrigin() {
        return origin;
    }

    public DisplayObject getDisplay() {
        return display;
    }

    /**
     * The image is drawn below the child bones.
     */
    public void setDisplay(DisplayObject value) {
        if (display == value) return;
        if (display != null && display.getParent() == this) removeChild(display);
        display = value;
        if (value != null) addChildAt(value, 0);
    }

    /**
     * Builds the image from the sprite tree node of the name; without such a node the bone shows
     * nothing.
     */
    void buildDisplay(SpriteTree tree, String nodeName) {
        spriteTree = tree;
        MpFbDisplayObject node = tree.findDob(nodeName);
        if (node == null) return;
        DisplayObject dob = tree.buildTree(node);
        dob.setData(new MpFbDisplayObjectHolder(node));
        setDisplay(dob);
    }

    /**
     * The part of the image's node with the name, or null.
     */
    public MpFbDisplayObject getFbChildByName(String name) {
        if (display == null || !(display.getData() instanceof MpFbDisplayObjectHolder)) return null;
        return ((MpFbDisplayObjectHolder) display.getData()).getDisplayObject(name);
    }

    /**
     * Adds the named part (with its own parts) to the image, in the order of the node; null when
     * the node has no such part.
     */
    public DisplayObject addDobOrNull(String name) {
        if (spriteTree == null || !(display instanceof DisplayObjectContainer)) return null;
        return spriteTree.addChildByKey((DisplayObjectContainer) display, name);
    }

    /**
     * As addDobOrNull, but throws when the part is missing.
     */
    public DisplayObject addDob(String name) {
        DisplayObject dob = addDobOrNull(name);
        if (dob == null) throw new IllegalStateException("part not found, name=" + name + ", bone=" + getName());
        return dob;
    }

    /**
     * Adds the named part alone, keeping its node so that its own parts can be added to it later.
     */
    public DisplayObject addShallowDob(String name) {
        if (spriteTree == null || !(display instanceof DisplayObjectContainer)) return null;
        return spriteTree.addChildWithDataByKey((DisplayObjectContainer) display, name);
    }

    /**
     * Adds the named part tinted with color, as a colour that the scene light falls on.
     */
    public DisplayObject addWithLight(String name, int color) {
        DisplayObject dob = addDob(name);
        dob.setColorLight(color);
        return dob;
    }

    /**
     * The same, into a part added before with addShallowDob.
     */
    public DisplayObject addWithLight(DisplayObjectContainer parent, String name, int color) {
        DisplayObject dob = parent == null ? addDobOrNull(name) : spriteTree.addChildByKey(parent, name);
        if (dob == null) throw new IllegalStateException("part not found, name=" + name + ", bone=" + getName());
        dob.setColorLight(color);
        return dob;
    }

    /**
     * Adds the named part in a flat colour.
     */
    public DisplayObject addWithColor(String name, int color) {
        DisplayObject dob = addDob(name);
        dob.setColor(color);
        return dob;
    }

    /**
     * The same, into a part added before with addShallowDob.
     */
    public DisplayObject addWithColor(DisplayObjectContainer parent, String name, int color) {
        DisplayObject dob = addDob(parent, name);
        dob.setColor(color);
        return dob;
    }

    /**
     * Adds the named part into a part added before with addShallowDob (null: into the bone's image, as
     * addDob(name)); throws when it is missing.
     */
    public DisplayObject addDob(DisplayObjectContainer parent, String name) {
        DisplayObject dob = parent == null ? addDobOrNull(name) : spriteTree.addChildByKey(parent, name);
        if (dob == null) throw new IllegalStateException("part not found, name=" + name + ", bone=" + getName());
        return dob;
    }

    /**
     * Places the bone at its origin moved by offset (null: the rest pose).
     */
    void applyPose(DBTransform offset) {
        if (offset == null) {
            setX(origin.x);
            setY(origin.y);
            setRotation(origin.skewX);
            setScaleX(origin.scaleX);
            setScaleY(origin.scaleY);
            return;
        }
        setX(origin.x + offset.x);
        setY(origin.y + offset.y);
        setRotation(origin.skewX + offset.skewX);
        setScaleX(origin.scaleX * offset.scaleX);
        setScaleY(origin.scaleY * offset.scaleY);
    }
}
