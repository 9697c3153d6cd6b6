/*
 * Builds the back land layer at distance 300 from a seasonal ground spanning distances 150 to 300
 * and a tappable trees part.
 */
package app.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SeasonalGround
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class BackLand : LandscapePart("backLand_mc") {
    init {
        distance = 300f
        val part = SeasonalGround("ground_mc", 150f, 300f)
        add(part)

        add(TappableMaterialPart("trees_mc", 300f))
    }

    companion object {
    }
}
