package dragonBones;

import dragonBones.objects.AnimationData;

/**
 * One run of an animation: the time played in the current loop and the loops done.
 */
public class AnimationState {
    final AnimationData data;
    final int playTimes;
    long currentTime;
    int loopsDone;
    boolean playing;

    AnimationState(AnimationData data, int playTimes) {
        this.data = data;
        this.playTimes = playTimes;
    }

    public String getName() {
        return data.name;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isComplete() {
        return playTimes > 0 && loopsDone >= playTimes;
    }

    /**
     * Resumes the run (a completed run stays at its end).
     */
    public void play() {
        if (!isComplete()) playing = true;
    }

    public void stop() {
        playing = false;
    }
}
