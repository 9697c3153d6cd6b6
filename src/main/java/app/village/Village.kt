/*
 * Builds the village layer at distance 200 from palms, houses, lanterns and a tappable green
 * backdrop clip at the same distance.
 */
package app.village

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class Village : LandscapePart("village_mc") {

    companion object {
    }

    init {
        distance = 200f
        add(VillagePalms())
        add(HousesGroup())
        add(LanternGroup())
        add(TappableMaterialPart("greenBack1_mc", 200f))
    }
}
