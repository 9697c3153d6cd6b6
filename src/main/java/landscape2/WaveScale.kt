/*
 * Models fog for the landscape: a density derived from weather visibility, and two colors.
 * tintColor comes from the day gradient, and color from the night gradient, each mixed toward a
 * sun-based grey by the overcast phase. The distance helpers turn density into opacity 1 -
 * e^(-density * distance) and pack it with a color as ARGB. Each updater flags lightChanged and
 * airChanged only when its value changes, and the day tint reads the current color and density, so
 * those must be updated first.
 */
package landscape2

import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil
import sky.DayColorGradient
import sky.NightColorGradient
import kotlin.math.exp
import kotlin.math.ln

class WaveScale(private val context: LandscapeContext) {
    private var density = 0f
    var tintColor: Int = 0xffffff
    var color: Int = 0xffffff

    private val dayColors = DayColorGradient()
    private val nightColors = NightColorGradient()

    private fun computeDayColor(): Int {
        val sunColor = ColorUtil.multiply(0x9daab2, context.skyColors.getBaseColor())
        val sunElevation = context.getAstro().getSunMoonState().sun.elevation
        val sunSetColor = dayColors.get(sunElevation.toFloat()) as Int
        // The day tint includes the fog's own current night color and density at distance 7000, so
        // a stale color or density carries into tintColor.
        val sunCloudColor = ColorUtil.blendArgb(sunSetColor, getFogColorArgb(7000f))
        return ColorUtil.mix(sunCloudColor, sunColor, context.momentModel.weather.sky.getOvercastTransitionPhase())
    }

    private fun computeNightColor(): Int {
        val sunColor = ColorUtil.multiply(0x9daab2, context.skyColors.getBaseColor())
        val sunElevation = context.getAstro().getSunMoonState().sun.elevation
        val nightDarkness = nightColors.get(sunElevation.toFloat()) as Int
        return ColorUtil.mix(nightDarkness, sunColor, context.momentModel.weather.sky.getOvercastTransitionPhase())
    }

    fun dispose() {
    }

    /**
     * The density is floored at densityConstant, so at distance 7000 the amount is always at least
     * 0.5.
     */
    fun computeFogAmount(distance: Float): Float {
        val minDensity = if (density > densityConstant) density else densityConstant
        return (1 - exp((-minDensity * distance).toDouble())).toFloat()
    }

    /**
     * Uses the raw density with no floor, so a density of 0 gives alpha 0; a supplied result
     * object is filled and returned instead of allocating.
     */
    fun fillFogColor(distance: Float, result: ColorAlpha?): ColorAlpha {
        val tgt = result ?: ColorAlpha()
        tgt.color = color
        tgt.alpha = (1 - exp((-density * distance).toDouble())).toFloat()
        return tgt
    }

    /**
     * Unclamped, and the color is added rather than masked, so color must keep its top byte clear.
     */
    fun computeFogArgb(distance: Float): Int {
        var amount = 1 - exp((-density * distance).toDouble())
        val alpha = (amount * 255).toInt()
        return (alpha shl 24) + color
    }

    /**
     * Example: with density below the floor and distance 7000, the amount is 0.5, the alpha is 127
     * and the result is 0x7F000000 + tintColor.
     */
    fun getTintArgb(distance: Float): Int {
        val minDensity = Math.max(densityConstant, density)
        var amount = 1 - exp((-minDensity * distance).toDouble())
        var alpha = (amount * 255).toInt()
        if (alpha < 0) {
            alpha = 0
        } else if (alpha > 255) {
            alpha = 255
        }
        var argb = (alpha shl 24) + tintColor

        return argb
    }

    fun getFogColorArgb(distance: Float): Int {
        var amount = 1 - exp((-density * distance).toDouble())
        var alpha = (amount * 255).toInt()
        // The clamp guards against negative distances, which give a negative amount.
        if (alpha < 0) {
            alpha = 0
        } else if (alpha > 255) {
            alpha = 255
        }
        var argb = (alpha shl 24) + color
        return argb
    }

    fun getDensity(): Float {
        return density
    }

    fun getVisibility(): Float {
        return context.getWeather().visibility.resolveDistance()
    }

    fun update() {
        updateDensity()
        updateTint()
    }

    /**
     * Flags air even when neither tint changes.
     */
    fun onAirChanged() {
        context.ensureChanges().airChanged = true
        updateNightTint()
        updateTint()
    }

    private fun updateTint() {
        val v = computeDayColor()
        if (tintColor == v) {
            return
        }

        tintColor = v
        val changes = context.ensureChanges()
        changes.lightChanged = true
        changes.airChanged = true
    }

    fun updateNightTint() {
        val v = computeNightColor()
        if (color == v) {
            return
        }
        color = v
        context.ensureChanges().lightChanged = true
        context.ensureChanges().airChanged = true
    }

    /**
     * A NaN visibility gives density 0, so the floored helpers still show the minimum fog.
     */
    private fun updateDensity() {
        val v = getVisibility()
        val d = computeDensity(v)
        if (density == d) {
            return
        }
        density = d
        val changes = context.ensureChanges()
        changes.lightChanged = true
        changes.airChanged = true
    }

    companion object {
        /**
         * ln 2 / 7000, the density at which half the light is lost over distance 7000.
         */
        var densityConstant = (-ln(0.5)).toFloat() / 7000

        fun computeDensity(visibility: Float): Float {
            if (visibility.isNaN()) {
                // no visibility in model info
                return 0f
            }
            // A zero visibility is treated as 1, so the division never divides by zero.
            val s = if (visibility == 0f) 1f else visibility
            return FogDensity.visibilityFactor() / s
        }
    }
}
