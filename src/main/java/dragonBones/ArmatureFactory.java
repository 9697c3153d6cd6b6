package dragonBones;

import dragonBones.objects.ArmatureData;
import dragonBones.objects.BoneData;
import dragonBones.objects.DragonBonesData;
import rs.lib.mp.pixi.SpriteTree;

/**
 * Builds armatures of one skeleton: bones from its data, each bone's image from the node of the
 * sprite tree (atlas) that the bone data names; the armature's display takes the skeleton's scale.
 */
public class ArmatureFactory {
    /**
     * Whether the armatures that this factory builds may make their slot display objects when
     * they are first shown rather than all at once (set by the street people's factories).
     */
    public boolean lazyDisplayObjects = false;

    private SpriteTree spriteTree;
    private DragonBonesData skeletonData;
    private String skeletonName;

    public void setSpriteTree(SpriteTree spriteTree) {
        this.spriteTree = spriteTree;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    public void setSkeletonData(DragonBonesData data) {
        this.skeletonData = data;
    }

    public DragonBonesData getSkeletonData() {
        return skeletonData;
    }

    public String getSkeletonName() {
        return skeletonName;
    }

    public void setSkeletonName(String skeletonName) {
        this.skeletonName = skeletonName;
    }

    /**
     * Throws when the skeleton has no armature of that name, or a bone names a parent that
     * comes after it.
     */
    public Armature buildArmature(String name) {
        if (skeletonData == null) throw new IllegalStateException("skeleton data is not set, skeleton=" + skeletonName);
        ArmatureData data = skeletonData.getArmatureData(name);
        if (data == null) throw new IllegalArgumentException("armature not found, name=" + name + ", skeleton=" + skeletonName);
        Armature armature = new Armature(data);
        armature.getDisplay().setScale(skeletonData.getScale());
        for (BoneData boneData : data.bones) {
            Bone bone = new Bone(boneData.name, boneData.origin);
            if (boneData.displayName != null && spriteTree != null) {
                bone.buildDisplay(spriteTree, boneData.displayName);
            }
            Bone parent = boneData.parent == null ? null : armature.findBone(boneData.parent);
            armature.addBone(bone, parent);
        }
        return armature;
    }

    /**
     * Drops the sprite tree, and the skeleton data too when disposeData is true.
     */
    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) skeletonData.dispose();
        skeletonData = null;
        spriteTree = null;
    }
}
