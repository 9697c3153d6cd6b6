/*
 * Lays out an attic house by registering rooms through the house's room factory and building one
 * ground room by hand. That room has three windows and a door with fixed sounds and a scaled entry
 * point. Smoke is attached at construction. The rooms are only created when doAddRooms runs. The
 * public door field holds the hand-built door, and reading it before then throws.
 */
package town

import random.MathUtil
import app.bridge.FloatRange
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.SimpleWindow

class AtticHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door

    init{
        HouseSmokePart.add(this, 71f, 14f, 225f)
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.atticClassic("w1")
        roomFactory.atticClassic("w2")
        roomFactory.atticClassic("w3")
        roomFactory.livingEmpty("w4")
        // This room is unnamed; windows w5 and w6 are attached to it afterwards, and w6 also gets
        // a classic window box.
        val room4 = roomFactory.livingClassic()
        roomFactory.addSimpleWindow(room4, "w5")
        val w6 = roomFactory.addSimpleWindow(room4, "w6")
        ClassicWindowBox(w6)
        roomFactory.livingClassic("w7")
        roomFactory.livingClassic("w8")

        val room5 = Room(house, 2)
        room5.wakeTime = MathUtil.randomInRange(wakeRange)
        // sleepRange runs from 23 to 25 and wraps past midnight, so the sleep time falls
        // between 23 and 1 o'clock.
        room5.sleepTime = MathUtil.randomInRange(sleepRange) % 24f
        room5.addChild(SimpleWindow(room5, "w9"))
        room5.addChild(SimpleWindow(room5, "w10"))
        room5.addChild(SimpleWindow(room5, "w11"))
        val door = Door(room5)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // The entry point is given in unscaled units and multiplied by vectorScale. With a scale
        // of 0.5 it becomes (406.5, 573.5).
        door.enterScreenPoint = MutablePoint(813 * vectorScale, 1147 * vectorScale)
        door.controller.maxAngle = 120f;
        door.controller.pivotAxis = 2;
        room5.addChild(door)
        this.door = door
    }

    companion object {
        /**
         * A random value of 10.75 from this range is a wake time of 10:45.
         */
        private val wakeRange = FloatRange(10.5f, 11f)
        /**
         * For example, a draw of 24.5 becomes 0.5 after the modulo in doAddRooms.
         */
        private val sleepRange = FloatRange(23f, 25f)
    }
}
