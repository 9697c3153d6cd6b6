/*
 * Lays out a small house with four factory living rooms and one hand-built room with a window and
 * a door. Smoke is attached when the part is constructed.
 */
package town

import random.MathUtil
import app.bridge.FloatRange
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class SmallHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door

    init{
        HouseSmokePart.add(this, 105f, 10f, 225f)
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        val room4 = Room(house, 2)
        room4.wakeTime = MathUtil.randomInRange(wakeRange)
        room4.sleepTime = MathUtil.randomInRange(sleepRange)
        room4.addChild(SimpleWindow(room4, "w5"))
        val door = Door(room4)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(908 * vectorScale, 1153 * vectorScale)
        // Unlike the other houses, which use axis 2 and 120, this door pivots on axis 1 and opens
        // up to 80.
        door.controller.pivotAxis = 1
        door.controller.maxAngle = 80f
        room4.addChild(door)
        this.door = door
    }

    companion object {
        /**
         * Both ends are 6, so the wake time can only be 6 as long as randomInRange keeps to its
         * bounds.
         */
        private val wakeRange = FloatRange(6f, 6f)
        private val sleepRange = FloatRange(19f, 19.5f)
    }
}
