package app.summer

import landscape2.ChangeFlags
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The painted backdrop at the far end of the summer scene (the art's "sky" clip). It takes the
 * light, sky colour and fog of its distance, and follows the time of day and the weather.
 */
class SummerSky : LandscapePart("sky") {
    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged || delta.weatherChanged) update()
    }

    private fun update() {
        // Without the season art there is no clip to tint.
        val mc = dob ?: return
        val ct = mc.requestColorTransform()
        context.findColorTransform(ct, distance)
        mc.applyColorTransform()
    }
}
