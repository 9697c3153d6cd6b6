/*
 * Plays randomly timed frog croaks by the same queued-event chain as the duck controller, with the
 * delay factor shaped by sunset, rain and temperature. The sample name is chosen when an event is
 * queued, not when it fires. Each fired event plays that sample and queues the next.
 */
package yo.lib.sound

import random.MathUtil
import time.TimedEvent as ScheduledEvent
import math.FloatUtils
import util.TextBreaker
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

class FrogMultiSoundController(c: SoundContext) : SoundController(c) {
    private var delayFactor = Float.NaN
    private var pendingEvent: ScheduledEvent? = null
    private fun scheduleSound() {

        // sometimes the pause is four times longer
        val frac: Double
        // In about 3 cases out of 100 the wait may stretch up to four times delayFactor*1000;
        // otherwise it is uniform below delayFactor*1000.
        frac = if (Math.random() < 0.03) {
            (delayFactor * 4 * 1000).toDouble() * Math.random()
        } else {
            (delayFactor * 1000).toDouble() * Math.random()
        }
        val delay = frac.toLong()
        val n = MathUtil.interpolateInt(1, 12)
        val s = "frog-" + n.toString()
        val event: ScheduledEvent = object : ScheduledEvent(delay) {
            override fun run(canceled: Boolean) {
                pendingEvent = null
                if (canceled) {
                    return
                }
                startSound(s)
                scheduleSound()
            }
        }
        soundContext.eventQueue?.add(event) ?: throw IllegalStateException("Required value was null.")
        pendingEvent = event
    }

    private fun startSound(s: String) {
        val path = "yolib/$s"
        val pan = MathUtil.randomBetween(-1f, 1f)
        val rand = Math.random().toFloat()
        // Equals .08 + .4*rand^4, so it lies between 0.08 and 0.48, quieter than the ducks.
        val volume = 2 * .2f * (.2f + rand * rand * rand * rand)
        val female = 0
        pool.playSound(path, volume, pan, female)
    }

    override fun update() {
        var delay = Float.NaN
        val muted = soundContext.isMuted()
        if (!muted) {
            delay = 10f
            val elevation = soundContext.sunElevation
            // while the sun is setting, frogs croak more often the closer it is to the horizon
            if (!elevation.isNaN() && !soundContext.isSunRising) {
                if (elevation < 0) {
                    delay *= FloatUtils.mapRange(elevation.toFloat(), -1f, 0f, 1f, .1f)
                } else if (elevation < 1) {
                    delay *= FloatUtils.mapRange(elevation.toFloat(), 0f, 1f, .1f, 1f)
                }
            }
            val rainIntensity = soundContext.rainIntensity
            if (rainIntensity != null) {
                // Light rain doubles the factor, for example from 10 to 20, and any other
                // intensity yields NaN, which stops the croaking.
                delay *= when (rainIntensity) {
                    "light" -> 2f
                    else -> Float.NaN
                }
            }
            // A temperature below zero overrides everything and silences the frogs.
            if (soundContext.temperature < 0) {
                delay = Float.NaN
            }
        }
        if (delayFactor == delay) return
        delayFactor = delay
        val pendingEvent = pendingEvent
        // The old chain is removed before a new one starts, so only one event from this controller
        // is queued at a time.
        if (pendingEvent != null) {
            soundContext.eventQueue?.remove(pendingEvent) ?: throw IllegalStateException("Required value was null.")
        }
        if (!delay.isNaN()) {
            scheduleSound()
        }
    }
}
