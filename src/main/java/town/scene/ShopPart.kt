package town.scene

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

/**
 * The corner shop of the front row: one shop room, lit from 8 to 21 o'clock, with its shop window
 * and the street door.
 */
class ShopPart(path: String, z: Float) : SimpleHousePart(path, z) {
    lateinit var door: Door

    override fun doAddRooms() {
        val room = Room(house, Room.TYPE_SHOP)
        room.name = "shop"
        room.wakeTime = 8f
        room.sleepTime = 21f
        room.addChild(SimpleWindow(room, "w1"))

        door = Door(room)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(512 * vectorScale, 1105 * vectorScale)
        door.enterRadius = 4
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room.addChild(door)
    }
}
