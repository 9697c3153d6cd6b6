/*
 * Base for one playable sound tied to a SoundManager. create turns a path under the manager's
 * assets dir into an asset URL and has SoundFactory build the sound. The pan, looping and muted
 * properties keep each assigned value and pass it to the matching abstract setter, even when it is
 * unchanged.
 */
package app.sound

import core.Clock
import rs.lib.mp.file.PathUtil

abstract class Sound(val manager: SoundManager) {
    private var enabled = true
    private var ready = true
    private var masterVolume = 1f
    var pan = 0.5f
        /**
         * JvmName on these accessors keeps them from clashing on the JVM with the abstract setPan,
         * setLooping and setMuted of the same signature.
         */
        @JvmName("panProperty") get
        @JvmName("panPropertySet") set(value) {
            field = value
            setPan(value)
        }
    var isLooping = false
        @JvmName("isLoopingProperty") get
        @JvmName("isLoopingPropertySet") set(value) {
            field = value
            setLooping(value)
        }
    var isMuted = false
        @JvmName("isMutedProperty") get
        @JvmName("isMutedPropertySet") set(value) {
            field = value
            setMuted(value)
        }
    /**
     * checkNotNull throws IllegalStateException when Clock.threadController is null, so a Sound
     * can only be built once a controller is set.
     */
    private val dispatcher = checkNotNull(Clock.threadController)

    companion object {
        fun create(manager: SoundManager, relativePath: String): Sound {
            val path = "assets://${manager.assetsPath}/" + relativePath
            // Paths without an extension default to mp3
            var urlPath = if (PathUtil.getExtension(path) != null) path else "$path.mp3"
            return SoundFactory.createSound(manager, urlPath)
        }
    }

    abstract fun play()

    abstract fun setLooping(looping: Boolean)

    abstract val isPlaying: Boolean

    abstract val volume: Float

    abstract fun setVolume(v: Float)

    abstract fun setMuted(muted: Boolean)

    abstract fun setPaused(paused: Boolean)

    abstract fun stop()

    abstract fun setPan(pan: Float)
}
