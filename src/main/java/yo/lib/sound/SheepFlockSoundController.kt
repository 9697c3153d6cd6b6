/*
 * Plays a sound at random intervals while the sun is at or above the horizon, and stops when it
 * sets. update() acts only on a day/night transition: it drops any queued event and, on entering
 * day, starts a self-rescheduling chain through the shared event queue.
 */
package yo.lib.sound

import time.TimedEvent as DelayedEvent
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

class SheepFlockSoundController(c: SoundContext) : SoundController(c) {
    var pan = 0f
    private var isRunning = false
    private var pendingEvent: DelayedEvent? = null
    var volumeFactor = 1f

    // Plays the sound after a random delay of up to two minutes, then schedules the next one
    private fun scheduleSound() {
        val delay = (Math.random() * 120000).toLong()
        val event = object : DelayedEvent(delay) {
            override fun run(isCancel: Boolean) {
                // Cleared first so update() does not try to remove an event that has already run;
                // on cancel the chain ends here.
                pendingEvent = null
                if (isCancel) {
                    return
                }
                startSound("goat")
                scheduleSound()
            }
        }
        pendingEvent = event
        checkNotNull(soundContext.eventQueue).add(event)
    }

    private fun startSound(name: String) {
        // Gain is random in 0.05 to 0.10, scaled by volumeFactor.
        pool.playSound("yolib/$name", ((0.05f + Math.random() * 0.05f) * volumeFactor).toFloat(), pan, 0)
    }

    override fun update() {
        val running = soundContext.sunElevation >= 0
        if (isRunning == running) return
        pendingEvent?.let {
            checkNotNull(soundContext.eventQueue).remove(it)
        }
        isRunning = running
        if (!isRunning) return
        scheduleSound()
    }
}
