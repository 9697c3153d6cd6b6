/*
 * Lays out a classic house with five factory living rooms and two hand-built rooms. Each of the
 * two rooms draws its own random wake and sleep times, so they usually differ. The door belongs to
 * room6, and room5 gets only window w6.
 */
package town

import random.MathUtil
import app.bridge.FloatRange
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ClassicHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")

        val room5 = Room(house, 2)
        room5.wakeTime = MathUtil.randomInRange(wakeRange)
        room5.sleepTime = MathUtil.randomInRange(sleepRange)
        val shopWindow = SimpleWindow(room5, "w6")
        room5.addChild(shopWindow)

        val room6 = Room(house, 2)
        room6.wakeTime = MathUtil.randomInRange(wakeRange)
        room6.sleepTime = MathUtil.randomInRange(sleepRange)
        val  w7 = SimpleWindow(room6, "w7")
        room6.addChild(w7)

        // The door does not set maxAngle, so it keeps the controller's default angle.
        val postboyDoor = Door(room6)
        postboyDoor.openSoundName = "door_open-01"
        postboyDoor.closeSoundName = "door_close-03"
        postboyDoor.enterScreenPoint = MutablePoint(1064 * vectorScale, 1143 * vectorScale)
        postboyDoor.controller.pivotAxis = 2
        room6.addChild(postboyDoor)
        this.door = postboyDoor
    }

    companion object {
        /**
         * A wake range of 9.75 to 10.1667 covers 9:45 to 10:10, because 10 + 10/60 ≈ 10.1667.
         */
        private val wakeRange = FloatRange(9.75f, 10f + 10f / 60f)
        private val sleepRange = FloatRange(21f, 21.5f)
    }
}
