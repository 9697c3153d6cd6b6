package yo.lib.mp.gl.sound

import app.sound.SoundPool2

/**
 * Base of the controllers that play one kind of landscape sound through a shared SoundContext.
 */
abstract class SoundController(@JvmField val soundContext: SoundContext) {
    @JvmField
    var isEnabled = true

    protected val pool: SoundPool2
        get() = soundContext.pool

    /**
     * Reads the context again and starts, changes or stops the sound.
     */
    open fun update() {
    }

    open fun dispose() {
    }
}
