package yo.lib.mp.gl.sound

import time.TimedEvent
import kotlin.math.max

/**
 * Birds call now and then by day: more often around sunrise, not in the rain, not in frost.
 */
class BirdSoundController(c: SoundContext) : SoundController(c) {
    private var delayFactor = Float.NaN
    private var pendingEvent: TimedEvent? = null

    override fun update() {
        var delay = Float.NaN
        val elevation = soundContext.sunElevation
        if (isEnabled && !soundContext.isMuted() && !elevation.isNaN() && elevation > -2.0 &&
            soundContext.rainIntensity == null && !(soundContext.temperature < 0f)
        ) {
            // Up to 20 s between calls in the morning, up to 60 s later in the day.
            delay = if (soundContext.isSunRising) 20f else 60f
        }
        if (delayFactor == delay) return
        delayFactor = delay
        pendingEvent?.let { checkNotNull(soundContext.eventQueue).remove(it) }
        if (!delay.isNaN()) schedule()
    }

    private fun schedule() {
        val event = object : TimedEvent(max(1L, (delayFactor * 1000 * Math.random()).toLong())) {
            override fun run(isCancelled: Boolean) {
                pendingEvent = null
                if (isCancelled) return
                val n = 1 + (Math.random() * 5).toInt()
                pool.playSound("yolib/bird-$n", (0.1f + 0.3f * Math.random().toFloat()), (Math.random() * 2 - 1).toFloat(), 0)
                schedule()
            }
        }
        pendingEvent = event
        checkNotNull(soundContext.eventQueue).add(event)
    }

    override fun dispose() {
        pendingEvent?.let { soundContext.eventQueue?.remove(it) }
    }
}
