package skyview

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A layer of the sky. Made without a sky it is the view's sky layer: it builds the sky when the
 * landscape initializes it and puts it beneath everything in its parent's container.
 */
open class SkyLayer(sky: Sky? = null) : LandscapePart(null as String?) {
    private var sky: Sky? = sky
    private val ownsSky = sky == null

    fun getSky(): Sky = sky ?: throw IllegalStateException("sky is not built yet")

    override fun doInit() {
        if (sky == null) sky = ClassicSky(context)
    }

    override fun doAttachDob() {
        if (!ownsSky) return
        val sky = getSky()
        requireParent().container.addChildAt(sky, 0)
        dob = sky
    }
}
