package dragonBones.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An armature's description: its bones (a parent before its children) and its animations by
 * name.
 */
public class ArmatureData {
    public final String name;
    public final ArrayList<BoneData> bones = new ArrayList<>();
    public final LinkedHashMap<String, AnimationData> animations = new LinkedHashMap<>();

    public ArmatureData(String name) {
        this.name = name;
    }

    public void addBone(BoneData bone) {
        bones.add(bone);
    }

    public void addAnimation(AnimationData animation) {
        animations.put(animation.name, animation);
    }
}
