/*
 * Plays randomly timed duck calls through a chain of queued events. update derives a delay factor
 * from the sound context and restarts the chain only when that factor changes. Each fired event
 * plays one sample and queues the next, and pendingEvent tracks that event so update can remove it
 * before rescheduling.
 */
package yo.lib.sound

import random.MathUtil
import time.TimedEvent as ScheduledEvent
import util.TextBreaker
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

class DuckMultiSoundController(c: SoundContext) : SoundController(c) {
    var windSpeed = 0f
    var sunElevation = 0f
    var isSunRising = false
    var tem = 0f
    var rainIntensity: String? = null
    var seasonId: String? = null
    private var delayFactor = Float.NaN
    private var pendingEvent: ScheduledEvent? = null
    private fun scheduleSound() {

        // rarely the pause is four times longer
        val frac: Double
        // With delayFactor 10 the wait is below 10000, and in about 1 case in 100 it is below
        // 40000.
        frac = if (Math.random() < 0.01) {
            (4 * delayFactor * 1000).toDouble() * Math.random()
        } else {
            (delayFactor * 1000).toDouble() * Math.random()
        }
        val delay = frac.toLong()
        val event: ScheduledEvent = object : ScheduledEvent(delay) {
            override fun run(canceled: Boolean) {
                // Cleared first so that update does not try to remove an event that has already
                // fired.
                pendingEvent = null
                if (canceled) {
                    return
                }
                val n = MathUtil.interpolateInt(1, 8)
                startSound(n)
                scheduleSound()
            }
        }
        soundContext.eventQueue?.add(event) ?: throw IllegalStateException("Required value was null.")
        pendingEvent = event
    }

    private fun startSound(n: Int) {
        val text = n.toString()
        val path = "yolib/duck-$text"
        var female = 0
        // The fourth playSound argument varies only for samples 4 to 7.
        if (4 <= n && n < 8) female = MathUtil.interpolateInt(1, 5) - 1
        val pan = MathUtil.randomBetween(-1f, 1f)
        val rand = Math.random().toFloat()
        // Simplifies to .2 + rand^4, which lies in [0.2, 1.2); for example, rand 0.5 gives 0.2625.
        val volume = 2 * .5f * (.2f + rand * rand * rand * rand)
        pool.playSound(path, volume, pan, female)
    }

    override fun update() {
        var delay = Float.NaN
        val muted = soundContext.isMuted()
        if (!muted) {
            delay = 10f
            val rainIntensity = soundContext.rainIntensity
            if (rainIntensity != null) {
                // Light rain lengthens the factor to 20, and any other rain intensity silences the
                // ducks.
                delay = when (rainIntensity) {
                    "light" -> 20f
                    else -> Float.NaN
                }
            }
            if (soundContext.temperature < 0) {
                delay = Float.NaN
            }
        }
        // NaN never equals NaN, so while silent this check passes on every call, but nothing gets
        // scheduled.
        if (delayFactor == delay) return
        delayFactor = delay
        val pendingEvent = pendingEvent
        if (pendingEvent != null) {
            soundContext.eventQueue?.remove(pendingEvent) ?: throw IllegalStateException("Required value was null.")
        }
        if (!delay.isNaN()) {
            scheduleSound()
        }
    }
}
