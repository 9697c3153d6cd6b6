/*
 * Base for one sound in a pool, holding its path, volume, pan, loop count and start state, while
 * subclasses do the playing through the on-hooks. start runs onStart only once. The pause, pan and
 * volume setters reach their hook only when the new value differs from the stored one. The player
 * comes from createPlayer on the first read of player.
 */
package app.sound

import core.Clock
import kotlin.math.max
import kotlin.math.min

/**
 * Sound instance
 */
abstract class SoundInstance {

    private var path: String? = null
    /**
     * lazy calls createPlayer only on first access and keeps that result, null included, for later
     * reads.
     */
    val player: SoundPlayer? by lazy { createPlayer() }
    private var volume = 1f
    private var pan = 0f
    val speed = 1f
    private var loops = 0
    val isStarted get() = started
    var isFinished = false
    private var started = false
    /**
     * A loop count of -1 marks endless play, as set by SoundPool2.playLooping and createSingle.
     */
    val isInfinite get() = loops == -1

    private var paused = false
    private val dispatcher = Clock.threadController ?: Clock.getDefaultController()

    abstract fun createPlayer(): SoundPlayer?

    fun start() {
        if (started) return
        started = true
        onStart()
    }

    abstract fun onStart()

    fun getLoops(): Int {
        return loops
    }

    fun getPath(): String? {
        return path
    }

    fun getPan(): Float {
        return pan
    }

    fun getVolume(): Float {
        return volume
    }

    fun setLoops(value: Int) {
        loops = value
    }

    fun setPath(value: String?) {
        path = value
    }

    fun setPan(value: Float) {
        if (pan == value) return
        // Clamped to -1..1, so setPan(3f) stores 1f.
        pan = min(1f, max(-1f, value))
        onPanChanged(value)
    }

    abstract fun onPanChanged(value: Float)


    fun setPaused(value: Boolean) {
        if (paused == value) return

        paused = value

        onPausedChanged(value)
    }

    abstract fun onPausedChanged(value: Boolean)


    fun setVolume(value: Float) {
        if (volume == value) return
        // Clamped to 0..1, so setVolume(1.5f) stores 1f.
        volume = min(1f, max(0f, value))
        onVolumeChanged(value)

    }

    abstract fun onVolumeChanged(value: Float)

    abstract fun onDispose()

    abstract fun onStop()

}
