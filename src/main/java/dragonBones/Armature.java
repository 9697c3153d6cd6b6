package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;

import dragonBones.events.AnimationEvent;
import dragonBones.objects.ArmatureData;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A skeleton built from its data: a display container holding the root bones (each bone holds
 * its image and its child bones) and the animation that moves them by name.
 */
public class Armature {
    private final ArmatureData armatureData;
    private final DisplayObjectContainer display = new DisplayObjectContainer();
    private final ArrayList<Bone> bones = new ArrayList<>();
    private final HashMap<String, Bone> bonesByName = new HashMap<>();
    private final Animation animation = new Animation(this);
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private boolean disposed;

    public Armature(ArmatureData armatureData) {
        this.armatureData = armatureData;
        display.setName(armatureData.name);
    }

    public String getName() {
        return armatureData.name;
    }

    public ArmatureData getArmatureData() {
        return armatureData;
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * In the order of the data: a parent before its children.
     */
    public ArrayList<Bone> getBones() {
        return bones;
    }

    /**
     * Adds the bone under its parent bone, or at the root when parent is null.
     */
    void addBone(Bone bone, Bone parent) {
        bones.add(bone);
        bonesByName.put(bone.getName(), bone);
        (parent != null ? parent : display).addChild(bone);
    }

    public Bone findBoneOrNull(String name) {
        return bonesByName.get(name);
    }

    /**
     * Throws when the armature has no bone of that name.
     */
    public Bone findBone(String name) {
        Bone bone = bonesByName.get(name);
        if (bone == null) throw new IllegalStateException("bone not found, name=" + name + ", armature=" + getName());
        return bone;
    }

    /**
     * Moves the playing animation on by deltaMs (times its time scale).
     */
    public void advanceTime(long deltaMs) {
        if (disposed) return;
        animation.advanceTime(deltaMs);
    }

    public void addEventListener(String type, EventListener<? super AnimationEvent> listener) {
        listeners.add(new Listener(type, listener));
    }

    public void removeEventListener(String type, EventListener<? super AnimationEvent> listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Listener l = listeners.get(i);
            if (l.type.equals(type) && l.listener == listener) listeners.remove(i);
        }
    }

    void dispatchEvent(AnimationEvent e) {
        for (Listener l : new ArrayList<>(listeners)) {
            if (l.type.equals(e.getType())) l.listener.onEvent(e);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        listeners.clear();
        display.dispose();
    }

    private static final class Listener {
        final String type;
        final EventListener<? super AnimationEvent> listener;

        Listener(String type, EventListener<? super AnimationEvent> listener) {
            this.type = type;
            this.listener = listener;
        }
    }
}
