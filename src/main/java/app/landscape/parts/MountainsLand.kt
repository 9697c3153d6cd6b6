/*
 * Builds the mountain layer from five tappable parts, one for each entry of the distances table,
 * each using that value as both its distance and its parallax distance.
 */
package app.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class MountainsLand : LandscapePart("mountains_mc") {
    init {
        @Suppress("NAME_SHADOWING")
        for ((i, distance) in distances.withIndex()) {
            val mc: LandscapePart
            // Names are one-based: index 0 gives mountain1_mc at distance 1000, and index 4 gives
            // mountain5_mc at 10000.
            mc = TappableMaterialPart("mountain${i + 1}_mc", distance)
            mc.parallaxDistance = distance

            add(mc)
        }

    }

    companion object {
        private var distances = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }

}
