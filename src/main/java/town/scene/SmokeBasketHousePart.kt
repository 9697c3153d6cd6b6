/*
 * A house part with chimney smoke, a garland, a tappable basket and five rooms built through the
 * house's room factory. The door goes into the w4 room. door is lateinit and is set only in
 * doAddRooms.
 */
package town.scene

import decor.GarlandPart
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class SmokeBasketHousePart(path: String, z: Float): SimpleHousePart(path, z) {
    lateinit var door: Door
    init {
        // Smoke is placed at x 15, y 17 on this part's z.
        HouseSmokePart.add(this, x = 15f, y = 17f, z)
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

        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
        roomFactory.livingClassic("w3")
        val room3 = roomFactory.livingClassic("w4")

        door = Door(room3)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(897 * vectorScale, 1105 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room3.addChild(door)

        roomFactory.atticClassic("w5")

        // The basket is added in doAddRooms, after all the rooms.
        add(TappableMaterialPart("basket", 245f))
    }
}
