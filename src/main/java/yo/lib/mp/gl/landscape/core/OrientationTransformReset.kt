/*
 * A callable that clears the transform of one orientation of a landscape info, then invalidates
 * and applies that info and finally applies the whole info collection.
 */
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

internal class OrientationTransformReset(
    private val info: LandscapeInfo,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        info.getOrientationInfo(index).transform = null
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }
}
