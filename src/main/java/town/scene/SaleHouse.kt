package town.scene

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

/**
 * The front-row house with the "for sale" sign: its upper rooms stand empty, the family lives on
 * the ground floor behind the street door.
 */
class SaleHouse(path: String, z: Float) : SimpleHousePart(path, z) {
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
        roomFactory.livingClassic("w3")
        val room = roomFactory.livingClassic("w4")

        door = Door(room)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = MutablePoint(1106 * vectorScale, 1103 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room.addChild(door)
    }
}
