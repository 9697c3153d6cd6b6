/*
 * Sky layer that positions, scales and tints the sun actor. onDelta invalidates it when the model
 * changed, new gradient points arrived or sun visibility changed, and doValidate then runs
 * updateSunPosition. If the model says the sun is hidden, the actor is hidden and nothing else
 * happens. Otherwise the actor is placed, scaled from sunSize, its crown is sized from the sun's
 * elevation, and updateLight tints both sprites and sets their alpha. The actor is created lazily
 * on first access.
 */
package sky.sun

import rs.lib.mp.color.ColorUtil as ColorMath
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorAlpha as RgbaColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TextureAtlas
import sky.ScaleCurve
import sky.SkyModel
import sky.SkyModelDelta
import skyview.ClassicSky
import skyview.Sky
import skyview.SkyLayer
import kotlin.math.abs

class SunBox(sky: Sky) : SkyLayer(sky) {
    val sun: SunActor
        get() = sunLazy.value
    /**
     * The layer name is set inside the lazy block, so it stays unset until sun is first read.
     */
    private val sunLazy = lazy {
        name = "SunBox"
        val atlas: TextureAtlas = (sky as ClassicSky).getAtlas()
        SunActor(atlas)
    }
    private val tintColor = RgbaColor()
    private val tmpPoint = MutablePoint()
    private val scaleCurve = ScaleCurve()

    private fun updateSunPosition() {
        val split: SkyModel = getSkyModel()
        val visible = split.isSunVisible()
        sun.setVisible(visible)
        if (!visible) {
            return
        }
        val pos = split.getSunPosition(tmpPoint)
        sun.setX(pos.x)
        sun.setY(pos.y)
        // sunSize is divided by 66, e.g. 33 gives 0.5; changes under 0.01 leave the scale alone.
        val scale = split.sunSize / 66f
        if (abs(sun.getScaleX() - scale) > 0.01) {
            sun.setScaleX(scale)
            sun.setScaleY(scale)
        }
        updateSunScale()
        updateLight()
    }

    private fun updateSunScale() {
        val value = getLandscapeContext().momentModel.astro.sunMoonState.sun.elevation
        val crown = sun.getCrown()
        // The crown scale is the elevation curve value times 1.2, e.g. a curve value of 0.5 gives
        // 0.6.
        val scale = (scaleCurve.get(value.toFloat()) as Float) * 0.6f * 2
        crown.setScaleX(scale)
        crown.setScaleY(scale)
    }

    private fun updateLight() {
        val sunColor = getSkyModel().interpolatedColor
        val sunPosition = getSkyModel().getSunPosition(tmpPoint)
        val pos = sunPosition.y
        val gradientColor = getSkyModel().gradientCache2.getAlphaColorForHeight(pos, tintColor)
        var tintFactor = gradientColor.alpha
        var tintColorValue = 0
        // A tint colour is built only when the gradient alpha is nonzero, and that alpha is first
        // passed through SkyModel.computeAlpha.
        if (tintFactor != 0.0f) {
            tintFactor = SkyModel.computeAlpha(tintFactor)
            tintColorValue = ColorMath.withAlpha(gradientColor.color, tintFactor)
        }
        val stage = checkNotNull(getStage())
        val colorTransform = stage.getTempColorTransform()
        ColorTransform.applyTint(colorTransform, sunColor, tintColorValue)
        sun.getSunBody().setColorTransform(colorTransform)
        sun.getCrown().setColorTransform(colorTransform)
        // Body alpha runs from 0.1 to 0.9 as whiteAlpha goes from 0 to 1 (0.25 gives 0.3), while
        // the crown uses whiteAlpha directly, so the crown vanishes fully but the body never does.
        val whiteAlpha = getSkyModel().whiteAlphaValue
        sun.getSunBody().setAlpha(0.1f + 0.8f * whiteAlpha)
        sun.getCrown().setAlpha(whiteAlpha)
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) {
            return
        }
        // The parent check stops the sun being added again each time content turns visible.
        if (sun.parent == null) {
            addChild(sun)
        }
        invalidate()
    }

    override fun doValidate() {
        updateSunPosition()
    }

    override fun onDelta(e: DeltaEvent) {
        val delta = e.value as SkyModelDelta
        if (!delta.changed && delta.gradientPoints == null && !delta.sunVisibilityChanged) {
            return
        }
        invalidate()
    }
}
