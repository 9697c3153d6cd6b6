/*
 * Draws a shadow display object whose colour follows the landscape light and whose alpha fades
 * with the sun's lightness. update runs on attach and on every full or light context change.
 */
package yo.lib.gl.stage.landscape.parts

import landscape2.LandscapeContext
import landscape.LandscapeContextDelta
import math.FloatUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.Hsl
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class ShadowPart(manifestId: String, distance: Float) : LandscapePart(manifestId) {
    /**
     * Reused on every update, so the HSL conversion fills one instance instead of allocating a new
     * one.
     */
    private val tempHsl = Hsl()

    init {
        setDistance(distance)
    }

    private fun update() {
        val context = this.context
        val dob = this.requireDob()
        val transform = dob.requestColorTransform()
        LandscapeContext.applyColorTransform(context, transform, this.distance)
        dob.applyColorTransform()
        val sunColor = context.light.getSunColor()
        val hsl = tempHsl
        ColorUtil.toHsl(sunColor, hsl)
        val luminance = hsl.getLightness()
        // The sun colour's HSL lightness goes through FloatUtils.interpolate with bounds 0.7/0.4
        // and outputs 1/0. The result is then scaled by 0.72 to get the final alpha.
        val alpha = FloatUtils.interpolate(luminance, 0.7f, 0.4f, 1f, 0f)
        dob.setAlpha(0.72f * alpha)
    }

    override fun doAttach() {
        this.update()
        (this.dob as DisplayObjectContainer).setInteractive(false)
    }

    override fun doDetach() {
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            this.update()
        }
    }
}
