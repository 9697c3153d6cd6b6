package app.station

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

/**
 * A house along the station street with living rooms "w1".."w[windowCount]" and one door, "door1",
 * in the last room; people enter it near vector x [doorX] on the pavement.
 */
class DoorHouse(path: String, distance: Float, private val doorX: Float, private val windowCount: Int = 2) :
    SimpleHousePart(path, distance) {
    lateinit var door1: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        for (i in 1..<windowCount) {
            roomFactory.livingClassic("w$i")
        }
        val room = roomFactory.livingClassic("w$windowCount")!!
        val door = Door(room, "door1")
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(doorX * vectorScale, 1156f * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room.addChild(door)
        door1 = door
    }
}
