/*
 * Drives the hour and minute hands of a town clock from the landscape's moment, and plays a cuckoo
 * sound when the clock is tapped. It builds one ClockHandle per named child of the container.
 * While the moment is live and the clock is playing, a one-second timer feeds the local time to
 * reflectLiveTime, which passes it to the handles only when the minute count changes. Moment
 * changes and play changes both go through validateLiveMode, which starts or stops that timer, and
 * dispose removes the listeners added here.
 */
package yo.lib.gl.town.clock

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.time.Moment
import timer.DelayTimer
import timing.Ticker
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.sound.town.TownClockSoundController

class Clock(landscape: Landscape, private val container: DisplayObjectContainer) {
    val ticker: Ticker
    val moment: Moment
    private var isPlay = false
    private var isLiveMode = false
    private val handles = ArrayList<ClockHandle>()
    private val liveTimer: DelayTimer
    /**
     * Whole minutes of local time last pushed to the handles, used to skip repeated updates within
     * the same minute.
     */
    private var lastLiveMinuteCount: Long = 0
    private val tapListener = TapListener()
    val soundController: TownClockSoundController

    private val onMomentChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            validateLiveMode()
        }
    }

    private val onTap = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            handleTap()
        }
    }

    init {
        val context = landscape.context
        ticker = context.renderer.ticker
        moment = context.moment

        liveTimer = DelayTimer(1000)
        moment.onChange.add(onMomentChange)

        soundController = TownClockSoundController(context.soundManager, context)

        handles.add(ClockHandle(this, ClockHandle.TYPE_HOUR, container.getChildByName("hour_handle")))
        handles.add(ClockHandle(this, ClockHandle.TYPE_MINUTE, container.getChildByName("minute_handle")))

        container.setInteractive(true)
        tapListener.attach(container, onTap)

        // isPlay is still false at this point, so this call never enters live mode; onLiveSecond,
        // initialised after this block, is not needed yet.
        validateLiveMode()
    }

    private val onLiveSecond: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            var t = moment.getLocalTime()
            reflectLiveTime(t)
        }
    }

    private fun handleTap() {
        soundController.playCuckoo()
    }

    // Handles are only moved when the minute count changes
    private fun reflectLiveTime(t: Long) {
        // For example, t = 125000 gives 2, so every later call returns early until t reaches
        // 180000.
        var minuteCount = (t.toDouble() / 60000.0).toLong()
        if (lastLiveMinuteCount == minuteCount) return
        lastLiveMinuteCount = minuteCount
        var n: Int = handles.size
        for (i in 0 until n) {
            handles[i].liveSecond(t)
        }
    }

    private fun validateLiveMode() {
        var isLive = moment.isLive() && isPlay
        // Only a change of state adds or removes onLiveSecond, so it is registered at most once.
        if (isLiveMode == isLive) return
        isLiveMode = isLive
        liveTimer.setRunning(isLive)
        if (isLive) {
            liveTimer.event.add(onLiveSecond)
            // Pushes the current time at once instead of waiting up to a second for the first
            // timer event.
            reflectLiveTime(moment.getLocalTime())
        } else {
            liveTimer.event.remove(onLiveSecond)
        }
    }

    fun dispose() {
        tapListener.detach()
        moment.onChange.remove(onMomentChange)
        var n: Int = handles.size
        for (i in 0 until n) {
            handles[i].dispose()
        }
        // onLiveSecond is attached only while in live mode, so it is removed only then.
        if (isLiveMode) {
            liveTimer.event.remove(onLiveSecond)
            liveTimer.stop()
        }
        soundController.dispose()
    }

    fun setPlay(newValue: Boolean) {
        if (isPlay == newValue) return
        soundController.setPlay(newValue)
        isPlay = newValue
        validateLiveMode()
    }

    fun update() {
        if (isLiveMode) {
            // reflectLiveTime still ignores this unless the minute count has changed since the
            // last push.
            reflectLiveTime(moment.getLocalTime())
        }
    }

}
