/*
 * Plays occasional pond bird calls and also drives the frog and duck controllers, which share its
 * SoundContext. init creates a separate SoundPoolSound and adds it to the context before building
 * the two child controllers. update forwards to both children first, then runs the same
 * delay-factor and single-pending-event chain for its own samples.
 */
package yo.lib.sound

import app.sound2.SoundPoolSound
import random.MathUtil
import time.TimedEvent as ScheduledEvent
import math.FloatUtils
import util.TextBreaker
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

class PondSoundController(c: SoundContext) : SoundController(c) {
    private val soundPool: SoundPoolSound
    private val frogController: FrogMultiSoundController
    private val duckController: DuckMultiSoundController

    private var delayFactor = Float.NaN
    private var pendingEvent: ScheduledEvent? = null
    private fun scheduleSound() {
        val frac = Math.random()
        val delay = ((delayFactor * 1000).toDouble() * frac).toLong()
        val rand = Math.random().toFloat()
        var path: String? = null
        if (rand < .3) {
            path = "goose-" + MathUtil.interpolateInt(1, 3).toString()
        } else if (rand < .3) {
            path = "heron-" + MathUtil.interpolateInt(1, 3).toString()
        } else if (rand < 1) {
            path = "crane"
        }
        // The sample path is fixed here, when the event is queued, so each fired event plays the
        // path picked at scheduling time.
        val soundPath = "yolib/$path"
        val event: ScheduledEvent = object : ScheduledEvent(delay) {
            override fun run(canceled: Boolean) {
                pendingEvent = null
                if (canceled) {
                    return
                }
                val pan = MathUtil.randomBetween(-1f, 1f)
                val rand = Math.random()
                // Volume is .02 + .1*rand, so it lies between 0.02 and 0.12.
                val volume = (2 * (.01 + .05 * rand)).toFloat()
                val female = 0
                pool.playSound(soundPath, volume, pan, female)
                scheduleSound()
            }
        }
        soundContext.eventQueue?.add(event) ?: throw IllegalStateException("Required value was null.")
        pendingEvent = event
    }

    override fun update() {
        frogController.update()
        duckController.update()
        var delay = Float.NaN
        val muted = soundContext.isMuted()
        val elevation = soundContext.sunElevation
        // Birds are heard only while unmuted and with the sun above the horizon; the elevation is
        // passed through mapRange from 0..8 onto 10..1 and then multiplied by 50.
        if (!muted && !elevation.isNaN() && elevation > 0) {
            delay = elevation.toFloat()
            delay = 50 * FloatUtils.mapRange(delay, 0f, 8f, 10f, 1f)
        }
        if (delayFactor == delay) return
        delayFactor = delay
        val pendingEvent = pendingEvent
        if (pendingEvent != null) {
            // checkNotNull throws IllegalStateException when the context has no event queue, as
            // the explicit throws do in the child controllers.
            checkNotNull(soundContext.eventQueue).remove(pendingEvent)
        }
        if (!delay.isNaN()) {
            scheduleSound()
        }
    }

    init {
        soundPool = SoundPoolSound(c.soundManager)
        soundContext.addPool(soundPool)
        frogController = FrogMultiSoundController(c)
        duckController = DuckMultiSoundController(c)
    }
}
