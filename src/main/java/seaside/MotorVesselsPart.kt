/*
 * Spawns motor vessels on a random timer and owns the sound pool their horns play through. Each
 * tick adds a MotorVesselPart for channel 3, launches it if a clip was built and schedules the
 * next spawn. Vessels come back through disposeVessel when their crossing ends, and play changes
 * both reschedule spawning and mute or unmute the pool.
 */
package seaside

import timer.DelayTimer
import app.sound.SoundFactory
import app.sound.SoundPool2
import random.MathUtil
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

class MotorVesselsPart : LandscapePart() {
    lateinit var soundPool: SoundPool2
        private set
    private val timer = DelayTimer(1000, 1)
    private val tickListener = EventListener<rs.lib.mp.event.Event> {
        val w = spawnVessel()
        w?.launch()
        scheduleNextSpawn()
    }
    val sea get() = parent as Sea

    /**
     * A part whose dob is still null after add, meaning no clip was built, is removed again and
     * null is returned, so callers launch only a built vessel.
     */
    private fun spawnVessel(): MotorVesselPart? {
        var w: MotorVesselPart? = MotorVesselPart(3)
        add(w!!)
        if (w.dob == null) {
            remove(w)
            w = null
        }

        return w
    }

    private fun scheduleNextSpawn() {
        val play = isPlay()
        timer.reset()

        if (!play) return

        // While any child part exists, the next spawn waits 60 to 600 seconds, otherwise 0 to 600.
        // For example, 90 becomes 90000 ms.
        val progression = if (children.size > 0) 60f else 0f
        val range = MathUtil.interpolate(
            progression,
            600f
        )
        val delay = (range * 1000).toLong()
        timer.setDelay(delay)
        timer.start()
        timer.resume()
    }

    override fun doAttach() {
        scheduleNextSpawn()
        timer.dispatcher.add(tickListener)
    }

    override fun doDetach() {
        removeAll()
        timer.dispatcher.remove(tickListener)
        timer.reset()
    }

    override fun doDispose() {
        soundPool.dispose()
    }

    override fun doInit() {
        soundPool =
            SoundFactory.createSoundPool(soundManager)
    }

    override fun doPlay(play: Boolean) {
        scheduleNextSpawn()
        soundPool.setMuted(!play)
    }

    override fun doSpecialEvent(e: String): Boolean {
        // The "e" event spawns and launches a vessel right away without touching the timer.
        if (e == "e") {
            val w = spawnVessel()
            w?.launch()
            return true
        }
        return false
    }

    fun disposeVessel(p: MotorVesselPart) {
        p.dispose()
    }
}
