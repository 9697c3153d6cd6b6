/*
 * Drives an armature's bones from named animation data. gotoAndPlay and gotoAndStop replace the
 * single AnimationState and pose the bones at once; each later advanceTime moves its clock, wraps
 * it at the duration counting loops, and halts it once a positive play count is reached. Every
 * step then sets each bone to its interpolated keyframe offset, or its rest pose without a
 * timeline, before dispatching loop and completion events through the armature.
 */
package dragonBones;

import java.util.ArrayList;

import dragonBones.events.AnimationEvent;
import dragonBones.objects.AnimationData;
import dragonBones.objects.DBTransform;

/**
 * Plays an armature's animations by name: each bone takes the offset interpolated between the
 * keyframes around the current time. Time moves only through advanceTime, scaled by timeScale.
 */
public class Animation {
    private final Armature armature;
    /**
     * One scratch transform shared by all bones; interpolate fills it and that bone's applyPose
     * reads it before the next bone.
     */
    private final DBTransform pose = new DBTransform();
    private AnimationState state;
    private float timeScale = 1f;

    Animation(Armature armature) {
        this.armature = armature;
    }

    public AnimationState getState() {
        return state;
    }

    public String getLastAnimationName() {
        return state == null ? null : state.getName();
    }

    public boolean isPlaying() {
        return state != null && state.playing;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    /**
     * Starts the animation from its start, playing the times its data gives. A null or unknown
     * name throws.
     */
    public AnimationState gotoAndPlay(String name) {
        return gotoAndPlay(name, -1);
    }

    /**
     * playTimes: how many times to play it (0: until stopped, -1: as its data says).
     */
    public AnimationState gotoAndPlay(String name, int playTimes) {
        AnimationData data = requireData(name);
        // A negative count takes the data's; 0 is kept, and isComplete never holds for it, so the
        // run loops until stopped.
        state = new AnimationState(data, playTimes < 0 ? data.playTimes : playTimes);
        state.playing = true;
        applyPose();
        return state;
    }

    /**
     * Shows the first frame of the animation, stopped.
     */
    public AnimationState gotoAndStop(String name) {
        AnimationData data = requireData(name);
        state = new AnimationState(data, data.playTimes);
        applyPose();
        return state;
    }

    public void play() {
        if (state != null) state.play();
    }

    public void stop() {
        if (state != null) state.stop();
    }

    private AnimationData requireData(String name) {
        if (name == null) throw new IllegalArgumentException("animation name is null, armature=" + armature.getName());
        AnimationData data = armature.getArmatureData().animations.get(name);
        if (data == null) throw new IllegalArgumentException("animation not found, name=" + name + ", armature=" + armature.getName());
        return data;
    }

    void advanceTime(long deltaMs) {
        AnimationState s = state;
        if (s == null || !s.playing) return;
        long duration = s.data.duration;
        // Truncated toward zero: 15 ms at time scale 0.5 adds 7 ms.
        s.currentTime += (long) (deltaMs * timeScale);
        ArrayList<AnimationEvent> events = new ArrayList<>();
        // The duration check stops a zero-length animation looping forever. Example: duration
        // 1000, time 900, delta 250 gives 1150; a loop is counted, then with playTimes 1 time
        // holds at 1000 and play ends, else it wraps to 150.
        while (duration > 0 && s.currentTime >= duration) {
            s.loopsDone++;
            events.add(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, armature, s.getName()));
            if (s.isComplete()) {
                s.currentTime = duration;
                s.playing = false;
                events.add(new AnimationEvent(AnimationEvent.COMPLETE, armature, s.getName()));
                break;
            }
            s.currentTime -= duration;
        }
        // Events wait until the bones are posed, so listeners see this step's final pose and
        // state.
        applyPose();
        for (AnimationEvent e : events) {
            armature.dispatchEvent(e);
        }
    }

    private void applyPose() {
        AnimationState s = state;
        for (Bone bone : armature.getBones()) {
            ArrayList<AnimationData.Frame> frames = s == null ? null : s.data.getTimeline(bone.getName());
            if (frames == null || frames.isEmpty()) {
                bone.applyPose(null);
                continue;
            }
            interpolate(frames, s.currentTime, pose);
            bone.applyPose(pose);
        }
    }

    private static void interpolate(ArrayList<AnimationData.Frame> frames, long time, DBTransform out) {
        AnimationData.Frame prev = frames.get(0);
        // Frames must rise in time; before the first frame its offset holds, and past the last the
        // last offset holds.
        if (time <= prev.time) {
            out.copyFrom(prev.offset);
            return;
        }
        for (int i = 1; i < frames.size(); i++) {
            AnimationData.Frame next = frames.get(i);
            if (time < next.time) {
                // Frames at 0 and 400 ms with x 10 and 30 give, at 100 ms, k 0.25 and x 15.
                float k = (time - prev.time) / (float) (next.time - prev.time);
                DBTransform a = prev.offset;
                DBTransform b = next.offset;
                out.x = a.x + (b.x - a.x) * k;
                out.y = a.y + (b.y - a.y) * k;
                out.skewX = a.skewX + (b.skewX - a.skewX) * k;
                out.skewY = a.skewY + (b.skewY - a.skewY) * k;
                out.scaleX = a.scaleX + (b.scaleX - a.scaleX) * k;
                out.scaleY = a.scaleY + (b.scaleY - a.scaleY) * k;
                return;
            }
            prev = next;
        }
        out.copyFrom(prev.offset);
    }
}
