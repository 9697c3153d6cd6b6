package dragonBones.events;

import dragonBones.Armature;
import rs.lib.mp.event.Event;

/**
 * What an armature's animation reports: "loopComplete" at the end of each play through,
 * then "complete" once it has played its times.
 */
public class AnimationEvent extends Event {
    public static final String LOOP_COMPLETE = "loopComplete";
    public static final String COMPLETE = "complete";

    public final Armature armature;
    public final String animationName;

    public AnimationEvent(String type, Armature armature, String animationName) {
        super(type);
        this.armature = armature;
        this.animationName = animationName;
    }

    public String getAnimationName() {
        return animationName;
    }
}
