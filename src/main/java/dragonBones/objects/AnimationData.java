package dragonBones.objects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named animation: its duration in ms, how many times it plays (0: until stopped) and, for
 * each animated bone, keyframes ordered by time.
 */
public class AnimationData {
    public final String name;
    public final long duration;
    public final int playTimes;
    private final HashMap<String, ArrayList<Frame>> timelines = new HashMap<>();

    public AnimationData(String name, long duration, int playTimes) {
        this.name = name;
        this.duration = duration;
        this.playTimes = playTimes;
    }

    /**
     * Frames must be added in time order.
     */
    public void addFrame(String boneName, long time, DBTransform offset) {
        ArrayList<Frame> frames = timelines.get(boneName);
        if (frames == null) {
            frames = new ArrayList<>();
            timelines.put(boneName, frames);
        }
        frames.add(new Frame(time, offset));
    }

    public ArrayList<Frame> getTimeline(String boneName) {
        return timelines.get(boneName);
    }

    public static final class Frame {
        public final long time;
        public final DBTransform offset;

        Frame(long time, DBTransform offset) {
            this.time = time;
            this.offset = offset;
        }
    }
}
