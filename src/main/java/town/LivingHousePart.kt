/*
 * Lays out a living house with five factory rooms and two hand-built rooms. Room5 holds window w7
 * and the door exposed through the public field. Room6 has three windows and no door. Each
 * hand-built room draws its own wake and sleep times from the shared ranges.
 */
package town

import random.MathUtil
import app.bridge.FloatRange
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class LivingHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        // This room is created unnamed; the next two lines attach windows w5 and w6 to it.
        val room4 = roomFactory.livingClassic()
        roomFactory.addSimpleWindow(room4, "w5")
        roomFactory.addSimpleWindow(room4, "w6")

        val room5 = Room(house, 2)
        room5.wakeTime = MathUtil.randomInRange(wakeRange)
        room5.sleepTime = MathUtil.randomInRange(sleepRange)
        val w7 = SimpleWindow(room5, "w7")
        room5.addChild(w7)
        val door = Door(room5)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        // With a scale of 2, the entry point is (360, 2314).
        door.enterScreenPoint = MutablePoint(180 * vectorScale, 1157 * vectorScale)
        door.controller.maxAngle = 120f;
        door.controller.pivotAxis = 2;
        room5.addChild(door)
        this.door = door

        val room6 = Room(house, 2)
        room6.wakeTime = MathUtil.randomInRange(wakeRange)
        room6.sleepTime = MathUtil.randomInRange(sleepRange)
        room6.addChild(SimpleWindow(room6, "w8"))
        room6.addChild(SimpleWindow(room6, "w9"))
        room6.addChild(SimpleWindow(room6, "w10"))
    }

    companion object {
        /**
         * 8.5 to 9.1 is 8:30 to 9:06.
         */
        private val wakeRange = FloatRange(8.5f, 9.1f)
        private val sleepRange = FloatRange(19f, 19.5f)
    }
}
