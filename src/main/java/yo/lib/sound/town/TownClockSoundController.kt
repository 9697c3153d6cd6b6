/*
 * Rings a town clock that follows live local time. A DelayTimer, running only while the moment is
 * live and playback is on, checks the local minute on each event. Crossing into minute :00, :15,
 * :30 or :45 plays the hour, quarter-hour or half-hour sound. Hour strikes run as a ChimesScript
 * on the renderer's ticker, and a new one cancels the previous one. All sounds go through a
 * private pool that is muted while playback is off.
 */
package yo.lib.sound.town

import app.sound2.SoundPoolSound
import landscape2.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import app.sound.SoundManager
import timer.DelayTimer
import timing.Ticker
import time.TimeUtils

class TownClockSoundController(soundManager: SoundManager, context: LandscapeContext) {
    var volumeFactor = 1f
    val ticker: Ticker
    private val moment: Moment
    private var isPlay = false
    private val pool: SoundPoolSound
    private var chimesScript: ChimesScript? = null
    private var liveTimer: DelayTimer
    /**
     * -1 means no minute has been recorded yet, so the first check only sets the baseline.
     */
    private var lastMinuteCount = -1L

    private val onMomentChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            validateLiveMode()
        }
    }

    init {
        ticker = context.renderer.ticker
        moment = context.moment
        pool = SoundPoolSound(soundManager)
        liveTimer = DelayTimer(1000)
        moment.onChange.addListener(onMomentChange)
        validateLiveMode()
    }

    private fun validateLiveMode() {
        val shouldBeActive = moment.isLive() && isPlay
        // Returning early when the state already matches keeps liveTick from being added twice.
        if (liveTimer.isActive() == shouldBeActive) return
        liveTimer.setActive(shouldBeActive)
        if (shouldBeActive) {
            liveTimer.event.addListener(liveTick)
            // Called at once so the minute baseline is recorded when the timer starts.
            reflectLiveTime()
        }
        else {
            liveTimer.event.remove(liveTick)
        }
    }

    fun dispose() {
        chimesScript?.cancel()
        chimesScript = null
        pool.dispose()
        if (liveTimer.isActive()) {
            liveTimer.event.remove(liveTick)
            liveTimer.setActive(false)
        }
        moment.onChange.remove(onMomentChange)
    }

    fun playCuckoo() {
        startSound("cuckoo_chime_1", 1f)
    }

    fun playHour(hour: Int) {
        chimesScript?.cancel()
        val script = ChimesScript(this)
        chimesScript = script
        // Maps the 24-hour value to a strike count: 0 and 12 give 12, 13 gives 1, 20 gives 8.
        script.strikeCount = hour % 12
        if (script.strikeCount == 0) script.strikeCount = 12
        script.melodyName = null
        // At noon and hour 20, the melody plays before the strikes.
        if (hour == 12 || hour == 20) {
            script.melodyName = "chimes_melody"
            script.melodyMs = 2000f
        }
        script.start()
        // Makes the new script follow the controller's current playback state.
        script.setPlay(isPlay)
    }

    private fun playHalfHour() {
        startSound("chimes_half_hour")
    }

    private fun playQuaterHour() {
        startSound("chimes_quarter_hour")
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        validateLiveMode()
        pool.setMuted(!isPlay)
        chimesScript?.setPlay(isPlay)
    }

    private val liveTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            reflectLiveTime()
        }
    }

    // Chimes on the hour, half hour and quarters, only when exactly one minute has passed since the last check
    private fun reflectLiveTime() {
        val miliDuration = moment.getLocalTime()
        val minuteCount = TimeUtils.toMinutes(miliDuration)
        if (lastMinuteCount != minuteCount) {
            if (lastMinuteCount != -1L) {
                // Any difference other than 1, such as after the timer was off for several minutes
                // or time jumped, only updates the baseline.
                val minuteDiff = minuteCount - lastMinuteCount
                if (minuteDiff == 1L) {
                    val m = (minuteCount % 60).toInt()
                    // Example: minuteCount 1500 gives m = 0, and 1500 / 60 = 25 with 25 % 24 = 1,
                    // so one strike.
                    val h24 = (minuteCount / 60f % 24).toInt()
                    if (m % 60 == 0) {
                        playHour(h24)
                    }
                    else if (m == 30) {
                        playHalfHour()
                    }
                    else if (m == 15 || m == 45) {
                        playQuaterHour()
                    }
                }
            }
            lastMinuteCount = minuteCount
        }
    }

    @JvmOverloads
    fun startSound(name: String, factor: Float = 1f) {
        // Example: with volumeFactor 0.1, as the valley controller sets it, factor 1 gives gain
        // 0.05.
        val v = factor * 0.5f * volumeFactor
        pool.playSound("yolib/$name", v, 0f, 0)
    }
}
