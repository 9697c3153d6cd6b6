/*
 * A house part with chimney smoke and five classic living rooms from the room factory, with the
 * door in the w4 room. door is lateinit and is set only in doAddRooms.
 */
package town.scene

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class SmokeHousePart(path: String, z: Float): SimpleHousePart(path, z) {
    lateinit var door: Door
    init {
        HouseSmokePart.add(this, x = 100f, y = 5f, z)
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w5")
        // w4 is built after w5, and the door is attached to this last room.
        val room4 = roomFactory.livingClassic("w4")

        door = Door(room4)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = MutablePoint(57 * vectorScale, 1100 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room4.addChild(door)
    }
}
