/*
 * A house part with chimney smoke and a garland. It builds two attic rooms and four living rooms
 * through the room factory, adds extra windows to some of them and puts the door in the w10 room.
 * door is lateinit and is set only in doAddRooms.
 */
package town.scene

import decor.GarlandPart
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class SmokeGarlandHousePart(path: String, z: Float): SimpleHousePart(path, z) {
    lateinit var door: Door
    init {
        HouseSmokePart.add(this, x = 130f, y = 0f, z)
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
        val roomFactory = house.roomFactory

        var room = roomFactory.atticClassic("w1")
        // The w1 attic room also holds window w2.
        room.addChild(SimpleWindow(room, "w2"))
        roomFactory.atticClassic("w3")

        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")

        var room4 = roomFactory.livingClassic("w6")
        roomFactory.windowClassic(room4, "w7")

        var room5 = roomFactory.livingClassic("w8")
        roomFactory.windowClassic(room5, "w9")

        var room6 = roomFactory.livingClassic("w10")

        door = Door(room6)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(315 * vectorScale, 1103 * vectorScale)
        // With a radius of 0, a caller that spreads x by enterRadius, as BenchDoorController does,
        // puts the man exactly at the entry point's x.
        door.enterRadius = 0
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room6.addChild(door)
    }
}
