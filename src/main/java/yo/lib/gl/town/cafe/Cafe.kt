/*
 * Models one street cafe: its chairs and tables, whether it is open, and how busy it should be at
 * the current hour. A context listener added at construction re-sends the hours to the attached
 * room, rechecks the open flag and dispatches onOpenChange only when the flag flips; dispose
 * removes that listener. attach hides table vases, detach frees the chairs, and randomiseChair and
 * findCurrentExpectedDensity supply street life with seats and expected crowding.
 */
package yo.lib.gl.town.cafe

import rand.Random2
import time.TimeUtils
import hours.HoursUtil
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator2
import rs.lib.mp.interpolator.LinearInterpolator2
import rs.lib.mp.pixi.DisplayObjectContainer
import app.bridge.FloatRange
import log.Log2
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.street.StreetLife

class Cafe(private val streetLife: StreetLife) {
    var name: String? = null

    private var room: Room? = null

    private val chairs = ArrayList<CafeChairLocation>()

    private val tables = ArrayList<CafeTable>()

    @JvmField
    var stayRange = FloatRange(30000f, 60000f)
    @JvmField
    var onOpenChange = Signal()

    /**
     * These hours are compared with the moment's local real hour by checkOpen, and they are copied
     * into the room as its wake and sleep times.
     */
    var openTime: Float = 9f

    var closeTime: Float =1f

    /**
     * A full change or a changed moment first re-sends the hours to the room; the open state is
     * then rechecked for every kind of change.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val myContextDelta = e.value as LandscapeContextDelta
            if (myContextDelta.allChanged || myContextDelta.delta?.moment == true) {
                updateOpenCloseTime()
            }
            val isOpen = checkOpen()
            if (this@Cafe.isOpen != isOpen) {
                this@Cafe.isOpen = isOpen
                onOpenChange.dispatch(null)

            }
        }
    }

    var isOpen: Boolean = false
        private set

    /**
     * Property initializers and init blocks run in source order, so the listener above already
     * exists when it is added here, and isOpen starts from the current hour without a dispatch.
     */
    init {
        streetLife.context.changeEvent.add(onLandscapeContextChange)
        isOpen = checkOpen()
    }

    fun findBusyCount(): Int {
        var result = 0
        for (i in 0 until chairs.size) {
            val chair = chairs.get(i)
            if (chair.man != null) {
                result++
            }
        }
        return result
    }

    private fun checkOpen(): Boolean {
        return HoursUtil.isHourInRange(streetLife.context.moment.localRealHour, openTime, closeTime)
    }

    private fun updateOpenCloseTime() {
        if (room != null) {
            updateRoomSleepWakeTime(); };
    }

    private fun updateRoomSleepWakeTime() {
        val room = checkNotNull(this.room)
        room.sleepTime = closeTime; room.wakeTime = openTime;
    }

    fun addChair(chair: CafeChairLocation) {
        chairs.add(chair)
        streetLife.addLocation(chair)
    }

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    /**
     * This uses the child container named by name when name is set, and otherwise the street
     * container itself. Each table needs a child container with the table's name, or the cast
     * fails.
     */
    fun attach() {
        var container = streetLife.container
        val name = name
        if (name != null) {
            container = container.getChildByName(name) as DisplayObjectContainer
        }
        val seasonId = streetLife.context.getDay().seasonId
        val showVases = seasonId!="winter" && seasonId!="naked"
        for (table in tables) {
            val child = container.getChildByName(table.name) as DisplayObjectContainer

            val vase = child.getChildByName("vase")
            // Vases are hidden in the winter and naked seasons, and in other seasons on about one
            // table in ten; nothing here ever makes a vase visible again.
            if (!showVases || Random2.nextDouble()<0.1) {
                vase.setVisible(false)
            }
        }

    }

    fun detach() {
        for (chair in chairs) {
            chair.setBusy(false)
        }
    }

    fun dispose() {
        streetLife.context.changeEvent.remove(onLandscapeContextChange)
    }

    fun findCurrentExpectedDensity(): Float {
        val momentModel = streetLife.context.momentModel
        // Subtracting one makes the day number zero-based, so 0 selects the Sunday curve and 5 and
        // 6 select Friday and Saturday; every other value falls to the workday curve.
        val weekDay = TimeUtils.dayOfWeek(momentModel.day.date) - 1
        var interpolator: Interpolator2 = when(weekDay) {
            0 -> ourSundayDensityInterpolator
            5 -> ourFridayDensityInterpolator
            6 -> ourSaturdayDensityInterpolator
            else -> ourWorkdaysDensityInterpolator
        }
        return interpolator.get(momentModel.moment.localRealHour) as Float
    }

    fun getChairCount(): Int {
        return chairs.size
    }

    /**
     * This requires at least three chairs and returns the second and third in insertion order.
     */
    fun getChairPair(): Array<CafeChairLocation> {
        return arrayOf(chairs[1], chairs[2])
    }

    fun isGoodWeather(): Boolean {
        val weather = streetLife.context.getWeather()
        val temperature = weather.feelsLikeTemperature.safeValue
        val precipitation = weather.sky.precipitation
        return !precipitation.isRain && !precipitation.isHail && temperature>=-5
    }

    /**
     * Outside enday mode any chair may be returned, busy or not, and an empty chair list makes the
     * index 0 lookup fail. In enday mode only chairs without a man qualify, and null means all of
     * them are taken.
     */
    fun randomiseChair(isEndayMode: Boolean): CafeChairLocation? {
        if (!isEndayMode) {
            val i = (chairs.size * Random2.nextDouble()).toInt()
            return chairs.get(i)
        }
        val busyCount = findBusyCount()
        val free = chairs.size - busyCount
        if (free == 0) {
            return null
        }
        // Index among the free chairs only
        var count = (free * Random2.nextDouble()).toInt()
        // Example: five chairs with the second and fourth occupied and random 0.7 give count 2, so
        // the scan passes the first and third free chairs and returns the fifth.
        for (l in chairs) {
            if (l.man != null) {
                continue
            }
            if (count == 0) {
                return l
            }
            count--
        }
        Log2.i("randomiseChair(), unexpected code reach")
        return null
    }

    /**
     * Setting the same room again does nothing; a new room immediately receives closeTime as its
     * sleep time and openTime as its wake time.
     */
    fun setRoom(v: Room) {
        if (room == v) {
            return
        }
        room = v
        updateRoomSleepWakeTime()
    }

    companion object {
        /**
         * Each curve lists hour and density pairs. Workdays reach 0.7 after lunch and in the
         * evening, Friday and Saturday reach 1 between 20 and 22, and Sunday never exceeds 0.5.
         */
        private val ourWorkdaysDensityInterpolator = LinearInterpolator2(arrayOf(
                InterpolationPoint(0f, 0f), InterpolationPoint(7f, 0f),
                InterpolationPoint(8f, 0.2f), InterpolationPoint(12f, 0.2f),
                InterpolationPoint(13f, 0.7f), InterpolationPoint(15f, 0.7f),
                InterpolationPoint(16f, 0.2f), InterpolationPoint(18f, 0.5f),
                InterpolationPoint(20f, 0.7f), InterpolationPoint(23f, 0.2f)))

        private val ourFridayDensityInterpolator = LinearInterpolator2(arrayOf(
                InterpolationPoint(2f, 0f), InterpolationPoint(8f, 0.2f),
                InterpolationPoint(12f, 0.2f), InterpolationPoint(13f, 0.7f),
                InterpolationPoint(15f, 0.7f), InterpolationPoint(16f, 0.2f),
                InterpolationPoint(17f, 0.2f), InterpolationPoint(18f, 0.7f),
                InterpolationPoint(20f, 1f), InterpolationPoint(22f, 1f),
                InterpolationPoint(23f, 0.5f)))

        private val ourSaturdayDensityInterpolator = LinearInterpolator2(arrayOf(
                InterpolationPoint(2f, 0f), InterpolationPoint(7f, 0f),
                InterpolationPoint(8f, 0.2f), InterpolationPoint(12f, 0.5f),
                InterpolationPoint(18f, 0.7f), InterpolationPoint(20f, 1f),
                InterpolationPoint(22f, 1f), InterpolationPoint(23f, 0.5f)))

        private val ourSundayDensityInterpolator = LinearInterpolator2(arrayOf(
                InterpolationPoint(0f, 0f), InterpolationPoint(7f, 0f),
                InterpolationPoint(8f, 0.2f), InterpolationPoint(12f, 0.5f),
                InterpolationPoint(18f, 0.5f), InterpolationPoint(20f, 0.2f)))
    }
}
