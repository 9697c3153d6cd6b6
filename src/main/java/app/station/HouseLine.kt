package app.station

import town.LivingHousePart
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The row of buildings behind the station street, left to right: houses 1 to 3, the terminal
 * (with its clock, name board and three doors) and houses 4 and 5. The street life registers their
 * doors as gates and entrances of [street].
 */
class HouseLine(val streetLife: StationStreet, val street: Street) : LandscapePart() {
    val house1 = DoorHouse("house1", HOUSE_DISTANCE, 58f)
    val house2 = DoorHouse("house2", HOUSE_DISTANCE, 196f)
    val house3 = LivingHousePart("house3", HOUSE_DISTANCE)
    val terminal = StationHouse("terminal", HOUSE_DISTANCE)
    val house4 = DoorHouse("house4", HOUSE_DISTANCE, 968f)
    val house5 = DoorHouse("house5", HOUSE_DISTANCE, 1112f)

    init {
        add(house1)
        add(house2)
        add(house3)
        add(terminal)
        add(house4)
        add(house5)
    }

    companion object {
        private const val HOUSE_DISTANCE = 170f
    }
}
