/*
 * Draws an overcast cloud sheet during the overcast weather transition, plus a fog-coloured
 * rectangle below the sky. Weather and light deltas call updateVisibility, which reads the
 * transition phase, shows the sheet unless the phase is exactly 0, and invalidates. doValidate
 * then sizes the sheet, derives layer speeds from wind speed, tints it with light-adjusted
 * colours, and fades it by the transition. When the fog changes, it also rewrites the two stops of
 * the cover gradient.
 */
package clouds

import app.bridge.ErrorReporter
import app.tutorial.factory.GuideFactory
import gradient.GradientControlPoint as GradientStop
import math.FloatRounding
import rand.Random2
import rs.lib.mp.color.ColorUtil as ColorBlend
import rs.lib.mp.color.ColorLevels
import rs.lib.mp.color.ColorLevelsUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiTexture
import sky.SkyModelDelta
import skyview.Sky
import skyview.SkyLayer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class OvercastLayer(sky: Sky, overcastTexture: PixiTexture) : SkyLayer(sky) {

    private var topColor = 0
    private var bottomColor = 0
    private var lastHeight = 0f
    private var lastColor = 0
    /**
     * Copied from overcastTransitionPhase; 0 hides the sheet, and the value is clamped to 0..1
     * before being used as alpha.
     */
    private var transition = 1.0f

    private val clouds: CloudSheet
    private val rect = ColorRect()
    private val levels = ColorLevels()

    init {
        // The sheet starts hidden and paused; topColor and bottomColor are still 0 here.
        clouds = GuideFactory.createStripGuide(overcastTexture)
        clouds.setStopIndexFull(topColor)
        clouds.setStopIndex(bottomColor)
        clouds.setGradient(clouds.createDefaultGradient())
        clouds.setVisible(false)
        clouds.isPlay = false
        addChild(clouds)
    }

    /**
     * With f1 = 2 and f2 = 1, layer 0 gets (3, 1.5); layer 1 gets (−9, −5.25) when mostly cloudy,
     * otherwise (−18, −3).
     */
    private fun updateOffsets(f1: Float, f2: Float) {
        var a = f1 * 1.5f
        var b = f2 * 1.5f
        clouds.setStopRange(0, a, b)
        // the second layer moves the opposite way, its speed ratio depends on the cloud type
        if (landscape.momentModel.weather.sky.clouds.value == "mostlyCloudy") {
            a *= 3
            b *= 3.5f
        } else {
            a *= 6
            b *= 2
        }
        clouds.setStopRange(1, -a, -b)
    }

    private fun updateVisibility() {
        transition = landscape.momentModel.weather.sky.overcastTransitionPhase
        // When the phase is exactly 0, the rectangle is removed and no revalidation is requested.
        var done = transition == 0.0f
        clouds.setVisible(if (isVisible && !done) true else false)
        if (!done) invalidate()
        else DisplayUtil.addOrRemoveChild(this, rect, false)
    }

    override fun doContentPlay(play: Boolean) {
        clouds.isPlay = play
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return // don't initialize when not visible
        updateVisibility()
    }

    override fun doValidate() {
        // rect below the sky
        var visible = clouds.isVisible && !getSkyModel().getFixedTime().isNaN()
        DisplayUtil.addOrRemoveChild(this, rect, visible)
        if (visible) {
            // (fixedTime − height) × scale, truncated to a whole number. A negative value is
            // reported, and the rectangle keeps its previous size.
            val extraHeight = ((getSkyModel().getFixedTime() - getSkyModel().getHeight()) * getSkyModel().getScale()).toInt().toFloat()
            if (extraHeight < 0) {
                ErrorReporter.Debug.report(IllegalStateException("extraHeight < 0"))
            } else {
                rect.setColor(landscape.fog.color)
                rect.setX(0f)
                rect.setY(FloatRounding.round(height).toFloat())
                rect.setWidth(width)
                rect.setHeight(extraHeight)
            }
        }
        if (!clouds.isVisible) return

        // overcast gradient
        val m = getSkyModel()
        topColor = m.lightColor2
        bottomColor = m.nightColor2
        // Adding 1 before truncating means a width of 799.5 becomes 800.
        clouds.setStopSize((width + 1).toInt(), (height + 1).toInt())

        // A NaN wind speed counts as 0; the second speed is a random fraction of up to half the
        // wind speed, drawn anew at each validation.
        var t = landscape.getWindSpeed()
        if (t.isNaN()) t = 0f
        updateOffsets(t, 0.5f * t * Random2.defaultImpl.nextFloat())

        // tint the gradients based on light
        var baseColor = landscape.skyColors.getBaseColor()
        val alpha = 0.8f + 0.2f * m.whiteAlphaValue
        var horizonLevel = m.getHorizonLevel()
        // The level is raised to at least horizonLevel and then capped at alpha, so alpha wins if
        // the two conflict; for example, a level of 0.95 with alpha 0.9 becomes 0.9.
        if (horizonLevel != 0f || alpha != 1f) {
            ColorLevelsUtil.toLevels(baseColor, levels)
            if (levels.level < horizonLevel) levels.level = horizonLevel
            if (levels.level > alpha) levels.level = alpha
            baseColor = ColorLevelsUtil.fromLevels(levels)
        }

        // The top product goes to setGradientAlpha at 0.9 of the clamped transition, and the
        // bottom product to setStopAlpha at the full transition.
        val baseStopIndex1 = ColorBlend.multiply(topColor, baseColor)
        val baseStopIndex2 = ColorBlend.multiply(bottomColor, baseColor)
        val clamped = min(1.0f, max(0.0f, transition))
        clouds.setGradientAlpha(baseStopIndex1, clamped * 0.9f)
        clouds.setStopAlpha(baseStopIndex2, clamped * 1f)

        val gradientStops = clouds.getCoverGradient()
        val color = landscape.fog.color
        val extraHeight = landscape.fog.computeFogAmount(500f)

        // The stops are rewritten only when the fog amount moves by more than 0.01 or the fog
        // colour changes: stop 0 at 204 with the fog amount as alpha, stop 1 at 255 fully opaque.
        if (abs(lastHeight - extraHeight) > 0.01f || lastColor != color) {
            lastHeight = extraHeight
            lastColor = color
            var gradientStop = gradientStops[0] as GradientStop
            gradientStop.setColor(color)
            gradientStop.setPosition(204f)
            gradientStop.setAlpha(extraHeight)
            gradientStop = gradientStops[1] as GradientStop
            gradientStop.setColor(color)
            gradientStop.setPosition(255f)
            gradientStop.setAlpha(1f)
            clouds.disableDefaultGradient()
        }
    }

    override fun onDelta(e: DeltaEvent) {
        // Deltas are ignored while hidden; doContentVisible brings the layer up to date when it is
        // shown.
        if (!isContentVisible) return
        val delta = e.value as SkyModelDelta
        val changes = delta.landscapeDelta
        val done = delta.allChanged || changes != null && (changes.allChanged || changes.weatherChanged || changes.lightChanged)
        if (!done) return
        updateVisibility()
    }
}
