/*
 * Places five houses, each pairing a clip named house<i+1>_mc with entry i of a fixed resident
 * table.
 */
package app.village

import yo.lib.mp.gl.landscape.core.LandscapePart

class HousesGroup : LandscapePart() {

    companion object {
        private val residents: Array<ResidentInfo> = arrayOf<ResidentInfo>(
            ResidentInfo("Müller", 7f, 22f, true),
            ResidentInfo("Virtanen", 9f, 0f),
            ResidentInfo("Jones", 9f, 0f),
            ResidentInfo("Simths", 8f, 0.5f, true),
            ResidentInfo("Tower", 7f, 1.5f, false, "tower"),
            ResidentInfo("Ivanovs", 10f, 1.25f, true),
            ResidentInfo("Martin", 7.5f, 23.25f),
            ResidentInfo("Novák", 9f, 0f)
        )
    }

    init {
        // Indices 0, 3, 4, 5 and 6 map to clips house1_mc, house4_mc, house5_mc, house6_mc and
        // house7_mc.
        addHouse(0)
        addHouse(3)
        addHouse(4)
        addHouse(5)
        addHouse(6)
    }

    private fun addHouse(i: Int) {
        add(House("house${i + 1}_mc", residents[i]))
    }
}
