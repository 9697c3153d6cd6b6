/*
 * Keeps one cricket loop from the shared pool: each update decides from the context whether it
 * should play, loads the loop the first time it should, and pauses it rather than dropping it
 * otherwise; dispose stops and forgets it.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundInstance

/**
 * Crickets chirp through warm nights (above 15 degrees, sun below the horizon, no rain).
 */
class CricketSoundController(c: SoundContext) : SoundController(c) {
    private var loop: SoundInstance? = null

    override fun update() {
        val elevation = soundContext.sunElevation
        // A NaN temperature or elevation fails these tests, so the crickets stay off until the
        // weather and sun figures arrive.
        val on = isEnabled && !soundContext.isMuted() && !elevation.isNaN() && elevation < -3.0 &&
            soundContext.rainIntensity == null && soundContext.temperature > 15f
        var instance = loop
        if (!on) {
            instance?.setPaused(true)
            return
        }
        if (instance == null) {
            instance = pool.load("yolib/crickets").also { it.setLoops(-1) }
            loop = instance
        }
        instance.setVolume(0.3f)
        instance.setPaused(false)
        instance.start()
    }

    override fun dispose() {
        loop?.onStop()
        loop = null
    }
}
