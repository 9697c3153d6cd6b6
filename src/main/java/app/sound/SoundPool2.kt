/*
 * Base for a pool that keeps SoundInstance objects by path, while subclasses create, play and
 * release them. load checks the dispatcher's thread, then returns the stored instance for the path
 * before asking createInstance. dispose marks the pool disposed and releases everything, and the
 * flag cannot be cleared. The companion builds a fresh pool for each one-off instance.
 */
package app.sound

import core.Clock

abstract class SoundPool2(val manager: SoundManager) {
    var disposed: Boolean = false
        private set
    var isEnabled = true
    private var isMuted = false
    protected val sounds: MutableMap<String, SoundInstance> = HashMap()
    /**
     * checkNotNull throws when Clock.threadController is null, so a pool can only be built once a
     * controller exists.
     */
    protected val dispatcher = checkNotNull(Clock.threadController)

    fun dispose() {
        disposed = true
        releaseAll()
    }

    abstract fun releaseAll()


    fun setMuted(value: Boolean) {
        if (isMuted == value) return
        isMuted = value
        onMutedChanged(value)
    }

    abstract fun onMutedChanged(value: Boolean)

    /**
     * returns the cached sound instance for the path or creates a new one
     */
    fun load(path: String): SoundInstance {
        dispatcher.checkThread()
        // This method only reads sounds, so a new instance is found again later only if
        // createInstance stores it.
        return sounds[path] ?: createInstance(path)
    }
    abstract fun playSound(path: String, volume: Float, pan: Float, loops: Int = 0)

    fun playLooping(path: String): SoundInstance {
        isEnabled = false
        val instance = load(path)
        // -1 makes the instance's isInfinite true.
        instance.setLoops(-1)
        return instance
    }

    abstract fun createInstance(path: String): SoundInstance

    companion object {
        /**
         * Builds a pool of its own for one instance of the sound at path.
         */
        fun createInstance(manager: SoundManager, path: String): SoundInstance {
            return SoundFactory.createSoundPool(manager).load(path)
        }

        fun createSingle(manager: SoundManager, path: String): SoundInstance {
            val pool = SoundFactory.createSoundPool(manager)
            pool.isEnabled = false
            val instance = pool.load(path)
            instance.setLoops(-1)
            instance.isFinished = true
            return instance
        }
    }
}
