package yo.lib.gl.town.house

import app.bridge.FloatRange
import random.MathUtil
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.SimpleWindow
import yo.lib.gl.town.house.window.Window

/**
 * Builds the usual rooms of a house with their windows. A classic window has a box where a cat may
 * sit or someone may look out; a simple window shows only the light. Lived-in rooms get their own
 * random wake and sleep hours.
 */
class RoomFactory(private val house: House) {

    /**
     * A lived-in room, with a classic window when a window name is given.
     */
    fun livingClassic(name: String? = null): Room {
        val room = Room(house, Room.TYPE_LIVING)
        room.wakeTime = MathUtil.randomInRange(LIVING_WAKE_RANGE)
        room.sleepTime = MathUtil.randomInRange(LIVING_SLEEP_RANGE)
        if (name != null) windowClassic(room, name)
        return room
    }

    /**
     * A room where nobody lives: no wake or sleep hours, so its light stays off.
     */
    fun livingEmpty(name: String): Room {
        val room = Room(house, Room.TYPE_LIVING)
        addSimpleWindow(room, name)
        return room
    }

    /**
     * An attic room, whose dwellers wake and go to bed late.
     */
    fun atticClassic(name: String): Room {
        val room = Room(house, Room.TYPE_LIVING)
        room.wakeTime = MathUtil.randomInRange(ATTIC_WAKE_RANGE)
        room.sleepTime = MathUtil.randomInRange(ATTIC_SLEEP_RANGE)
        windowClassic(room, name)
        return room
    }

    fun windowClassic(room: Room, name: String): Window {
        val window = Window(room, name)
        ClassicWindowBox(window)
        room.addChild(window)
        return window
    }

    fun addSimpleWindow(room: Room, name: String): Window {
        val window = SimpleWindow(room, name)
        room.addChild(window)
        return window
    }

    companion object {
        private val LIVING_WAKE_RANGE = FloatRange(6.5f, 9f)
        private val LIVING_SLEEP_RANGE = FloatRange(21.5f, 23.5f)
        private val ATTIC_WAKE_RANGE = FloatRange(9f, 11f)
        private val ATTIC_SLEEP_RANGE = FloatRange(23.5f, 24f)
    }
}
