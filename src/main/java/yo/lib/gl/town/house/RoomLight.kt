/*
 * Decides whether a room's light is on from the house luminance, the hour, the room's wake and
 * sleep window, and a random "visited" flag, and dispatches onSwitch when the result changes.
 * update does the computation; setSelected, setVisitedStyle and the visited timer all call back
 * into it. The visited flag flips on a ticker event-queue timer that exists only while the room is
 * dark and awake and visitedChance is below 1.
 */
package yo.lib.gl.town.house

import rand.Random2
import rs.lib.mp.event.Signal
import hours.HoursUtil
import time.TimedEvent
import log.Log2

class RoomLight(private val room: Room) {
    @JvmField
    var debugOn = false
    /**
     * Moment when this room is in sleep mode
     */
    @JvmField
    var timeSleep = 0f
    /**
     * Moment when this room is in wakeful mode. Wake time.
     */
    @JvmField
    var timeWake = 0f
    /**
     * Room is dark
     */
    var isDark = false
        private set
    /**
     * Room is sleeping - in this case it has to be kept dark, no one allowed inside.
     */
    private var sleep = false
    @JvmField
    var on = false
    @JvmField
    var onSwitch = Signal()
    /**
     * Room never goes to sleep.
     */
    @JvmField
    var noSleep = false
    var time = 0f
    var luminanceDark = 0.5f

    private var isSelected = false
    private var isSelectionSet = false
    /**
     * A selection overrides the computed state from then on, but only while the house luminance is
     * at most MAX_DARK_LUMINANCE.
     */
    fun setSelected(isSelected: Boolean) {
        isSelectionSet = true
        this.isSelected = isSelected
        update()
    }

    // used to randomly switch on and off for the night
    private var visited = true
    /**
     * NaN until setVisitedStyle is called; NaN < 1 is false, so no timer runs and visited stays
     * true.
     */
    private var visitedChance = Float.NaN
    private var visitedMaxPeriodMs:Long = -1
    private var visitedSwitchMs:Long = -1
    private var visitedSwitchEvent:TimedEvent? = null

    private fun isVisitedSwitching(): Boolean {
        return isDark && !sleep && visitedChance < 1
    }

    private fun randomiseNextVisitedSwitch() {
        // The wait is scaled by the chance of the current state. With chance 0.8 and a maximum of
        // 10000 ms, a visited spell lasts up to 8000 ms and an empty one up to 2000 ms.
        visitedSwitchMs = ((if (visited) visitedChance else 1 - visitedChance) * visitedMaxPeriodMs * Random2.Default.nextFloat()).toLong()
    }

    private fun scheduleNextVisitedSwitch() {
        if (visitedSwitchEvent != null) return
        // A single pending event is kept; the guard above stops a second one from being queued.
        visitedSwitchEvent = room.house.ticker.getEventQueue().add(object:TimedEvent(visitedSwitchMs) {
            override fun run(isCancelled:Boolean) {
                // The reference is cleared first, so scheduleNextVisitedSwitch can queue the next
                // event during the update below.
                visitedSwitchEvent = null
                visited = !visited
                if (isCancelled) return
                if (room.isDisposed) return
                randomiseNextVisitedSwitch()
                update()
            }
        })
    }

    private fun updateVisitedTimer() {
        val visitedSwitching = isVisitedSwitching()
        // Nothing is done when a pending event already matches whether switching is wanted;
        // otherwise one is added or removed.
        if (visitedSwitchEvent != null == visitedSwitching) return
        if (visitedSwitching) {
            scheduleNextVisitedSwitch()
        }
        else {
            room.house.ticker.getEventQueue().remove(visitedSwitchEvent ?: throw IllegalStateException("Required value was null."))
        }
    }

    fun setVisitedStyle(visitedChance:Float, visitedMaxPeriodMs:Long) {
        if (visitedChance < 0 || visitedChance > 1) {
            Log2.warning("chance is out of bounds, value=$visitedChance")
        }
        this.visitedChance = visitedChance
        this.visitedMaxPeriodMs = visitedMaxPeriodMs
        // The starting state is drawn with the given chance; 0.3 lights about three rooms in ten.
        visited = Random2.Default.nextFloat() < this.visitedChance
        randomiseNextVisitedSwitch()
        updateVisitedTimer()
    }

    fun update() {
        // Out-of-range values are only logged, not clamped.
        if (time < 0 || time > 24 || time.isNaN()) {
            Log2.warning("RoomLight.update(), time is out of range, value=$time")
        }
        if (timeSleep < 0 || timeSleep > 24) {
            Log2.warning("RoomLight.update(), timeSleep is out of range, value=$timeSleep")
        }
        if (timeWake < 0 || timeWake > 24) {
            Log2.warning("RoomLight.update(), timeWake is out of range, value=$timeWake")
        }
        val luminance = room.house.luminance
        // For example, a house luminance of 0.4 against luminanceDark 0.5 makes the room dark.
        isDark = luminance < luminanceDark
        // A NaN bound puts the room to sleep outright; otherwise it sleeps during the timeSleep to
        // timeWake span unless noSleep is set.
        sleep = (timeWake.isNaN() || timeSleep.isNaN()) || (!noSleep && HoursUtil.isHourInRange(time, timeSleep, timeWake))
        var lightOn = (isDark && !sleep && visited) || debugOn
        // In this case onSwitch fires even when nothing changes, and fires once more below if the
        // state flips.
        if (isSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
            lightOn = isSelected
            onSwitch.dispatch(null)
        }
        if (on != lightOn) {
            on = lightOn
            onSwitch.dispatch(null)
        }
        // Run last, so the timer follows the freshly computed isDark and sleep.
        updateVisitedTimer()
    }

    companion object {
        const val MAX_DARK_LUMINANCE = 0.7f
    }

}
