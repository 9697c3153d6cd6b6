/*
 * Builds the front land layer at distance 250. It has a seasonal ground from 10 to 250 with
 * parallax 250, and a tappable agava part at distance 10 with a nearer parallax of 200.
 */
package app.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SeasonalGround
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class FrontLand : LandscapePart("frontLand_mc") {
    init {
        distance = 250f
        var part: LandscapePart = SeasonalGround("ground_mc", 10f, 250f)
        part.parallaxDistance = 250f
        add(part)

        part = TappableMaterialPart("agava_mc", 10f)
        part.parallaxDistance = 200f
        add(part)
    }

    override fun doAttach() {}

    companion object {
    }
}
