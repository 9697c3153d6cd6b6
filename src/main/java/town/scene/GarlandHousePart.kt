/*
 * A house part with a garland that builds one room holding two windows and a door. The room's wake
 * and sleep times are drawn at random from fixed ranges. door is lateinit and is set only once
 * doAddRooms runs.
 */
package town.scene

import app.bridge.FloatRange
import decor.GarlandPart
import random.MathUtil
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class GarlandHousePart (path: String, z: Float) : SimpleHousePart(path, z) {
    companion object {
        /**
         * The upper bound is 7 + 10/60, about 7.1667.
         */
        private val wakeRange = FloatRange(6.75f, 7 + 10f / 60)
        private val sleepRange = FloatRange(0f, 0.5f)
    }
    lateinit private var room: Room
    lateinit var door: Door
    init {
        var garland = GarlandPart("garland").apply {
            distance = 245f
            frameCount = 2000
            alpha = 0.10f
            transparency = 0.50f
            mode = 1
        }
        add(garland)
    }

    override fun doAddRooms() {
        room = Room(house, 2)
        // Each house instance draws its own times from these ranges.
        room.wakeTime = MathUtil.randomInRange(wakeRange)
        room.sleepTime = MathUtil.randomInRange(sleepRange)
        room.addChild(SimpleWindow(room, "w1"))
        room.addChild(SimpleWindow(room, "w2"))

        door = Door(room)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-03"
        // The entry point is given in unscaled coordinates and multiplied by vectorScale.
        door.enterScreenPoint = MutablePoint(683 * vectorScale, 1119 * vectorScale)
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room.addChild(door)
    }
}
