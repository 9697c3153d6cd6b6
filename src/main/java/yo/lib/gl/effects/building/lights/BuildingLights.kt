/*
 * Decides how many of a building's windows are lit and writes that count to its window sheet. The
 * count combines a civil-twilight curve (evening to morning) with a sleep or business-hours curve.
 * Setting locationInfo or moment, or a moment change, runs reflectMoment, which recomputes the day
 * and twilight on a date change, updates the lit count and reschedules the tick timer. While play
 * is on, the tick timer advances roomIndexOffset to switch which rooms are lit. A one-minute live
 * timer re-runs reflectMoment, and each static render tick re-runs updateRooms.
 */
package yo.lib.gl.effects.building.lights

import astro.RiseSet
import app.bridge.ErrorReporter
import math.FloatRounding
import rand.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import timer.DelayTimer
import time.TimeUtils
import yo.lib.mp.model.location.LocationInfo
import kotlin.math.min

/**
 * It turns on and off lights of different rooms, based on day time and location.
 */
class BuildingLights(windowCount: Int) : DisplayObjectContainer() {
    private var civilianRiseSet: RiseSet? = null
    private var day = Float.NaN
    private var date: Long = 0
    private var isPlay = false
    private val onStaticRenderTick: EventListener<Event>
    private val onMomentChange: EventListener<Event>
    private var timer = DelayTimer(1000L, 1)
    private var liveTimer = DelayTimer(60000L, 1)
    var locationInfo: LocationInfo? = null
        set(value) {
            // Comparing ids means that swapping in another object with the same id, or null for
            // null, triggers no recomputation.
            if (field?.id == value?.id) return
            field = value
            reflectMoment()
            updateCivilianRiseSet()
            updateRooms()
        }
    @JvmField
    val windowSheet: BuildingWindowSheet = BuildingWindowSheet(windowCount)
    @JvmField
    var type = TYPE_DWELLING
    var moment: Moment? = null
        set(value) {
            if (field === value) return
            // The listener is removed from the old moment before the new one is subscribed, so
            // only the current moment can trigger updates.
            field?.onChange?.remove(onMomentChange)
            field = value
            field?.onChange?.add(onMomentChange)
            onMomentChange()
        }

    var play: Boolean
        get() = isPlay
        set(value) {
            if (isPlay == value) return
            isPlay = value
            validateTimer()
        }

    private val realHour: Float
        get() = TimeUtils.hourOf(checkNotNull(moment).getLocalTime())

    /**
     * A NaN backing field means there is no override, and the getter falls back to type defaults.
     * For business buildings with day == 1f, closing is an hour earlier (17 instead of 18).
     */
    private var timeAverageSleep: Float = Float.NaN
        get() {
            if (!java.lang.Float.isNaN(field)) return field
            return if (type == TYPE_BUSINESS)
                if (day == 1f) TIME_BUSINESS_AVERAGE_END - 1 else TIME_BUSINESS_AVERAGE_END
            else
                TIME_AVERAGE_SLEEP
        }
    private var timeAverageWake: Float = Float.NaN
        get() {
            if (!java.lang.Float.isNaN(field)) return field
            return if (type == TYPE_BUSINESS)
                // For business buildings with day == 1f, opening moves two hours later (11 instead
                // of 9).
                if (day == 1f) TIME_BUSINESS_AVERAGE_START + 2 else TIME_BUSINESS_AVERAGE_START
            else
                TIME_AVERAGE_WAKE
        }

    private val riseSetRadius: Float
        get() = 1.8333333f

    private val tickUpdate = EventListener<Event> { _ ->
        if (moment == null) return@EventListener
        // Only a live moment recomputes the lit count here. The offset shift and rescheduling
        // happen on every tick.
        var rePercent = moment!!.isLive()
        if (rePercent) {
            updateRooms()
        }
        switchLights(1)
        scheduleTick()
    }

    private val tickLive = EventListener<Event> { _ -> reflectMoment() }

    init {
        addChild(windowSheet)
        timer.onTick.add(tickUpdate)
        liveTimer.onTick.add(tickLive)
        onStaticRenderTick = EventListener<Event> { _ -> updateRooms() }
        onMomentChange = EventListener<Event> { _ ->
            onMomentChange()
        }
    }

    private fun onMomentChange() {
        reflectMoment()
    }

    private fun reflectMoment() {
        if (locationInfo == null) return
        if (moment == null) return
        val date = moment!!.getLocalTime()
        // A local time of 0 is reported and treated as invalid, so nothing is updated.
        if (date == 0L) {
            ErrorReporter.Debug.report(IllegalStateException("date is NaN"))
            return
        }
        // Day of week and twilight are recomputed only when the calendar day changes. Because date
        // starts at 0, the first valid moment always triggers this.
        if (TimeUtils.dayStart(this.date) != TimeUtils.dayStart(date)) {
            this.date = date
            day = TimeUtils.dayOfWeek(this.date)
            updateCivilianRiseSet()
        }
        updateRooms()
        scheduleTick()
    }

    private fun scheduleTick() {
        val litCount = windowSheet.roomLitCount
        // The delay is random in [0, 600000 / litCount) ms. With 7 lit rooms the bound is 85714
        // ms. If nothing is lit, or the draw rounds to 0, the delay falls back to 300000 ms.
        var delay = if (litCount == 0) 0L else (Random2.instance.nextFloat() * (600000f / litCount).toLong()).toLong()
        if (delay == 0L) delay = 300000L
        timer.setDelay(delay)
        timer.reset()
        timer.start()
    }

    private fun switchLights(offset: Int) {
        windowSheet.roomIndexOffset += offset
    }

    private fun updateCivilianRiseSet() {
        locationInfo?.let {
            civilianRiseSet = RiseSet(it.earthPosition, date, it.timeZone, "civilianTwilight")
        }
    }

    private fun updateRooms() {
        // Nothing is computed until a location has produced twilight data.
        val civilianRiseSet = civilianRiseSet ?: return

        // Evening is passed as riseHour and morning as setHour, so the result is 1 through the
        // night and ramps over 2 * radius hours around each twilight.
        var lightPercent = computeLightPercent(realHour, civilianRiseSet.eveningHour().toFloat(), civilianRiseSet.morningHour().toFloat(), riseSetRadius)
        var radius = SLEEP_WAKE_RADIUS
        var sleepPartPercent = computeLightPercent(realHour, timeAverageWake, timeAverageSleep, radius)
        // Even in sleeping hours at least 10% of the twilight share stays lit. At 3:00 with wake 8
        // and sleep 22.5, the curve gives 0, which is raised to 0.1.
        sleepPartPercent = Math.max(0.1f, sleepPartPercent)

        if (type == TYPE_DWELLING) {
            val DWELLING_LIGHTS_MAX = 0.4f
            // Dwellings never exceed 40% of windows. With 50 windows at full darkness, 50 * 1 *
            // 0.4 gives 20 lit.
            sleepPartPercent = min(sleepPartPercent, DWELLING_LIGHTS_MAX)
        }
        lightPercent *= sleepPartPercent


        var lit = FloatRounding.round(windowSheet.windowCount * lightPercent)
        windowSheet.roomLitCount = lit
    }

    private fun validateTimer() {
        timer.setRunning(isPlay)
        liveTimer.setRunning(isPlay)
    }

    override fun doBeforeChildrenDispose() {
        windowSheet.dispose()
    }

    override fun doDispose() {
        // Unsubscribing before nulling the field keeps the moment setter from seeing an unchanged
        // value.
        moment?.onChange?.remove(onMomentChange)
        this.moment = null
        timer.stop()
        timer.onTick.remove(tickUpdate)
        liveTimer.stop()
        liveTimer.onTick.remove(tickLive)
    }

    override fun doStageAdded() {
        // Renderer ticks keep the lit count current while the object is on stage, even when play
        // is off.
        requireStage().renderer.staticRenderTickEvent().add(onStaticRenderTick)
    }

    override fun doStageRemoved() {
        requireStage().renderer.staticRenderTickEvent().remove(onStaticRenderTick)
    }

    fun updateAirColorTransform(vAir: FloatArray) {
        windowSheet.updateAirColorTransform(vAir)
    }

    /**
     * Value of 0 if no light is needed, 1 if it is fully on
     */
    private fun computeLightPercent(hour: Float, riseHour: Float, setHour: Float, radius: Float): Float {
        var r: Float
        var s: Float
        var h: Float = hour
        r = riseHour - radius
        s = setHour + radius
        // The shifts by 24 handle intervals crossing midnight, so r < s holds and h is compared on
        // the same unwrapped scale.
        if (r < 0) r += 24f
        if (s < r) s += 24f
        if (h < r) h += 24f
        if (r < h && h < s) {
            if (s - h < 2 * radius) {
                return 1f * (s - h) / (2 * radius)
            }
            if (h - r < 2 * radius) {
                return 1f * (h - r) / (2 * radius)
            }
            return 1f
        }

        return 0f
    }

    companion object {
        private const val DEBUG_ON = false
        const val TYPE_DWELLING = 1
        const val TYPE_BUSINESS = 2
        protected const val SLEEP_WAKE_RADIUS = 2f
        protected const val TIME_AVERAGE_SLEEP = 22 + 1 / 2f
        protected const val TIME_AVERAGE_WAKE = 8f
        protected const val TIME_BUSINESS_AVERAGE_START = 9f
        protected const val TIME_BUSINESS_AVERAGE_END = 18f
    }
}
