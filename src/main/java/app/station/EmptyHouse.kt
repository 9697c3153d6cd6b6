/*
 * A house part whose room hook adds no rooms, so it stays empty.
 */
package app.station

import yo.lib.gl.town.house.SimpleHousePart

class EmptyHouse(path: String, f: Float) : SimpleHousePart(path, f) {
    override fun doAddRooms() {
    }
}
