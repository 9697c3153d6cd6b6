/*
 * Keeps one wind loop from the shared pool, with its volume following the wind model's speed on
 * each update: it is loaded the first time the volume is above zero, paused at zero, and stopped
 * and forgotten on dispose.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundInstance
import wind.WindModel
import kotlin.math.abs
import kotlin.math.min

/**
 * Loops the wind sound, louder as the wind grows: silent below 2 m/s, full from 15 m/s.
 */
class WindSoundController(c: SoundContext, private val windModel: WindModel) : SoundController(c) {
    private var loop: SoundInstance? = null

    override fun update() {
        val speed = abs(windModel.speed)
        // The volume rises linearly from 2 to 15: at 8 m/s it is (8 − 2) / 13 ≈ 0.46, and abs
        // gives the same volume for a negative speed.
        val volume = if (!isEnabled || soundContext.isMuted() || speed < 2f) 0f else min(1f, (speed - 2f) / 13f)
        var instance = loop
        if (volume == 0f) {
            instance?.setPaused(true)
            return
        }
        if (instance == null) {
            instance = pool.load("yolib/wind").also { it.setLoops(-1) }
            loop = instance
        }
        instance.setVolume(volume)
        instance.setPaused(false)
        instance.start()
    }

    override fun dispose() {
        loop?.onStop()
        loop = null
    }
}
