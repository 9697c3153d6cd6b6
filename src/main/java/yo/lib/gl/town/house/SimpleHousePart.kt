/*
 * Landscape part that owns one House, creating it in doInit and filling it through the doAddRooms
 * hook. On attach, and on context changes, it updates in three steps. Once per new day it
 * re-randomises each room's darkness threshold and its wake and sleep hours. It passes the local
 * real hour to the rooms. It colours the body, awning, neon and snow and hands the luminance to
 * the house. totalUpdate runs these steps in that order, so the lights are computed with this
 * day's hours. Subclasses extend it through doAddRooms, doRandomiseWakeSleep and doUpdateLight.
 */
package yo.lib.gl.town.house

import astro.HumanDarkTime
import astro.sunHumanDarkTime
import landscape2.ChangeFlags as LandscapeContextDelta
import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import time.TimeUtils
import app.bridge.FloatRange
import log.Log2
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Basic implementation of a house.
 */
open class SimpleHousePart(path: String, distance: Float) : LandscapePart(path) {
    protected lateinit var house: House
    /**
     * A value of 0 makes the next reflectDay re-randomise; it is reset on attach and when the
     * location switches.
     */
    private var lastRandomisedDay = 0L
    private var currentHumanDark:HumanDarkTime? = null
    /**
     * Reused buffers: the house and its rooms receive these same arrays, so their contents change
     * on every updateLight.
     */
    private val tempCt = ColorTransform.create()
    private val tempAirCt = ColorTransform.create()

    init {
        super.distance = distance
    }

    private fun addRooms() {
        doAddRooms()
    }

    private fun randomiseRoomDark(room: Room) {
        // The threshold falls in (0.4, 0.7]. For example, nextFloat 0.5 gives 0.7 - 0.15 = 0.55.
        room.light.luminanceDark = (0.7f - Random2.Default.nextFloat() * 0.3).toFloat()
    }

    private fun reflectDay() {
        val d = context.getDay().date
        // Zero days between the stored day and today means this day has already been randomised.
        if (TimeUtils.daysBetween(lastRandomisedDay, d) == 0L) {
            return
        }
        lastRandomisedDay = d
        currentHumanDark = context.getDay().sunHumanDarkTime
        val rooms = house.rooms
        for (i in rooms.indices) {
            val room = rooms[i]
            // Rooms of type TYPE_DEFAULT are only logged, and keep whatever light settings they
            // had.
            when (room.type) {
                Room.TYPE_LIVING -> updateLivingRoomDarkAndSleep(room)
                Room.TYPE_SHOP -> updateShopRoomDarkAndSleep(room)
                else -> Log2.warning("Unexpected room type: " + room.type)
            }
        }
    }

    private fun reflectTime() {
        val t = context.moment.getLocalRealHour()
        house.setRealHour(t)
    }

    private fun totalUpdate() {
        // The day step sets the hours and thresholds first, so the lights are computed with
        // today's values.
        reflectDay()
        reflectTime()
        updateLight()
    }

    private fun updateLight() {
        val ct = tempCt
        val airCt = tempAirCt
        context.findColorTransform(ct, distance)
        context.findColorTransform(airCt, distance, "light")
        val isNight = context.momentModel.isNight
        // Each room compares this sky brightness with its own luminanceDark to decide whether it
        // is dark.
        val luminance = ColorUtil.brightness(context.skyColors.getBaseColor())
        val awn = container.getChildByNameOrNull("awning")
        if (awn != null) {
            // The cast throws if an "awning" child exists but is not a container.
            awn as DisplayObjectContainer
            awn.isInteractive = false
            awn.setColorTransform(ct)
        }
        val neon = container.getChildByNameOrNull("neon")
        if (neon != null) {
            updateNeonLight(neon, ct, airCt, isNight)
        }
        house.updateLight(ct, airCt, luminance)

        val snow = house.snowMc
        if (snow != null) {
            val obs = snow.requestColorTransform()
            context.findColorTransform(obs, distance, "snow")
            snow.applyColorTransform()
        }
        doUpdateLight(ct, airCt, isNight)
    }

    private fun updateLivingRoomDarkAndSleep(room: Room) {
        randomiseRoomDark(room)
        doRandomiseWakeSleep(room)
    }

    private fun updateShopRoomDarkAndSleep(room: Room) {
        val l = room.light
        randomiseRoomDark(room)
        // The shop's own hours are copied as they are; with the NaN defaults the light always
        // treats the shop as asleep.
        l.timeWake = room.wakeTime
        l.timeSleep = room.sleepTime
    }

    override fun doAttach() {
        val c = container
        val name = c.name
        house.name = name
        house.distance = distance
        house.attach(c)
        house.setPlay(isPlay())
        // Forces reflectDay to re-randomise inside totalUpdate on every attach.
        lastRandomisedDay = 0
        totalUpdate()
    }

    override fun doDetach() {
        house.detach()
    }

    /**
     * Dispose from memory. Virtual
     */
    override fun doDispose() {
        house.dispose()
    }

    override fun doInit() {
        house = House(this)
        addRooms()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.allChanged) {
            // A location switch also forces a new randomisation, even on the same day.
            if (delta.delta?.location?.switched == true) {
                lastRandomisedDay = 0L
            }
            totalUpdate()
            return
        }
        if (delta.dayChanged) {
            reflectDay()
        }
        // Only the real hour is passed on here; the lights update inside setRealHour.
        if (delta.delta?.moment == true) {
            reflectTime()
        }
        if (delta.lightChanged) {
            updateLight()
        }
    }

    /**
     * Extending classes must always call super.doPlay()
     */
    override fun doPlay(isPlay: Boolean) {
        house.setPlay(isPlay)
    }

    protected open fun doRandomiseWakeSleep(room: Room) {
        val l = room.light
        // Wake hours fall in 6 to 10; sleep hours in 20 to 25 are wrapped by % 24, so 24.5 becomes
        // 0.5.
        l.timeWake = MathUtil.randomInRange(LIVING_WAKE_RANGE) % 24
        l.timeSleep = MathUtil.randomInRange(LIVING_SLEEP_RANGE) % 24
        // About one living room in twenty stays awake all night.
        l.noSleep = Random2.Default.nextFloat() < LIVING_ROOM_NO_SLEEP_CHANCE
    }

    protected open fun doAddRooms() {}

    /**
     * Adjusts lighting of house elements, called after the house light is updated.
     *
     * @param oc Object color transform
     * @param nc Air color transform
     * @param isNight Whether it is night
     */
    protected open fun doUpdateLight(oc: FloatArray, nc: FloatArray, isNight: Boolean) {}

    protected fun updateNeonLight(neon: DisplayObject, oc: FloatArray, nc: FloatArray, isNight: Boolean) {
        var ct: FloatArray? = oc
        // A container with children shows its "day" child by day and its "night" child by night;
        // any other object gets oc by day or nc at night copied into its colour transform.
        if (neon is DisplayObjectContainer && neon.children.size != 0) {
            val day = neon.getChildByName("day")
            day.setVisible(!isNight)
            if (day.isVisible()) day.setColorTransform(oc)
            val night = neon.getChildByName("night")
            night.setVisible(isNight)
            if (night.isVisible()) night.setColorTransform(nc)
        } else {
            val obs = neon.requestColorTransform()
            if (isNight) ct = nc
            if (ct == null) throw IllegalStateException("Required value was null.")
            ColorTransform.copy(ct, obs)
            neon.applyColorTransform()
        }
    }

    companion object {
        const val LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f
        private val LIVING_WAKE_RANGE = FloatRange(6f, 10f)
        private val LIVING_SLEEP_RANGE = FloatRange(20f, 25f)
    }
}
