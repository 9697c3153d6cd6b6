package app.americana

import app.town.house.GarlandHousePart
import town.AtticHousePart
import town.ClassicHousePart
import town.SmallHousePart
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The buildings along the far street: a house, the church, the town hall with its clock and two
 * doors, and a small house; each part attaches to the sprite of its name.
 */
class BackRow {
    val house1 = AtticHousePart("house1", DISTANCE)
    val church = ClassicHousePart("church", DISTANCE)
    val townHall = GarlandHousePart("townHall")
    val house2 = SmallHousePart("house2", DISTANCE)

    fun addTo(parent: LandscapePart) {
        parent.add(house1)
        parent.add(church)
        parent.add(townHall)
        parent.add(house2)
    }

    companion object {
        const val DISTANCE = 310f
    }
}
