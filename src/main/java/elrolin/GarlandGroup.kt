/*
 * Builds six garlands at distance 225 from three fixed name lists and adds them as children. Each
 * list gets its own variant and blink levels, and only the lamp garlands set an interval of 2000.
 */
package elrolin

import garland.GarlandItem
import yo.lib.mp.gl.landscape.core.LandscapePart

class GarlandGroup: LandscapePart() {
    init {
        for(name in lampNames) {
            val garland = GarlandItem(name)
            garland.distance = 225f
            garland.interval = 2000
            garland.lowLevel = .3f
            garland.highLevel = .5f
            garland.setVariant(1)
            add(garland)
        }

        // House garlands use variant 4 and a low level of 0.2, below the lamps' 0.3, and set no
        // interval.
        for(name in houseNames) {
            val garland = GarlandItem(name)
            garland.distance = 225f
            garland.setVariant(4)
            garland.lowLevel = .2f
            garland.highLevel = .5f
            add(garland)
        }

        // Tree garlands set only distance and variant 2 and leave levels and interval untouched.
        for(name in treeNames) {
            val garland = GarlandItem(name)
            garland.distance = 225f
            garland.setVariant(2)
            add(garland)
        }
    }

    companion object {
        private val lampNames = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames = arrayOf("GarlandTree4", "GarlandTree5")
    }
}
