/*
 * Lays out a shop house with one attic room, six living rooms and a hand-built room named "shop".
 * The shop room has fixed hours from 9 to 23, one window and the door exposed through the public
 * field.
 */
package town

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ShopHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.atticClassic("w0")
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")

        val room1 = Room(house, 2)
        room1.name = "shop"
        room1.wakeTime = 9f
        room1.sleepTime = 23f
        val window = SimpleWindow(room1, "w7")
        room1.addChild(window)

        val door = Door(room1)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        // Multiplication order does not matter here; with a scale of 0.5 the entry point is (47,
        // 570.5).
        door.enterScreenPoint = MutablePoint(vectorScale * 94, vectorScale * 1141)
        // The shop door is the only one among these houses that sets enterRadius.
        door.enterRadius = 4
        door.controller.maxAngle = 120f;
        door.controller.pivotAxis = 2;
        room1.addChild(door)
        this.door = door
    }

}
