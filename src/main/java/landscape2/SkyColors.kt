/*
 * Derives the landscape's light colors from the sun and moon elevations and the weather, by
 * looking up gradient tables by elevation and blending toward cloud colors by the overcast
 * transition phase. getBaseColor caches a sun-based color until reset or invalidate clears the
 * cache, so LandscapeContext resets it on every model change before the fog reads it. updateColor
 * produces the current light color and flags lightChanged only when that color actually differs.
 */
package landscape2

import gradients.DaySkyGradient
import gradients.MoonColorGradient
import gradients.SunColorGradient
import gradients.SunLightGradient
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.Hsl as HslColor
import rs.lib.mp.color.ColorUtil as HslConverter
import kotlin.math.min

class SkyColors(private val context: LandscapeContext) {
    private var minBrightness = 0F
    private var cached = false
    private var cachedColor = 0xffffff
    private val weather = context.momentModel.weather
    private var currentColor = 0xffffff
    private var baseColor = 0xffffff
    private var nightColor = 0xffffff
    private val tempColor = HslColor()
    private val sunColorTable = SunLightGradient()
    private val sunColorMap = SunColorGradient()
    private val cloudColorTable = MoonColorGradient()
    private val dayTable = DaySkyGradient()

    fun dispose() {
    }

    fun getBrightness(): Float {
        return ColorUtil.brightness(currentColor)
    }

    fun getColor(): Int {
        return currentColor
    }

    /**
     * Not cached. It reads the sky gradient at the sun's elevation and mixes it toward a haze
     * color tinted by the base color, by the overcast phase; the haze is darker during a
     * thunderstorm.
     */
    fun computeSkyColor(): Int {
        val haze = if (weather.sky.thunderstorm.have()) 0xa3b9cc else 0xbcd5eb
        val clouds = ColorUtil.multiply(haze, getBaseColor())
        val record = context.momentModel.astro.getSunMoonState().sun
        val preciseIndex = record.elevation
        var value = dayTable.get(preciseIndex.toFloat()) as Int
        value = ColorUtil.mix(value, clouds, weather.sky.getOvercastTransitionPhase())
        return value
    }

    /**
     * The cache holds until reset or invalidate. In a thunderstorm with the sun above elevation 3,
     * the brightness factor is capped at 0.6. While the flash state is active, the result moves
     * toward white by min(1, intensity + 0.5); for example, an intensity of 0.3 moves it 0.8 of
     * the way.
     */
    fun getBaseColor(): Int {
        if (cached) {
            return cachedColor
        }
        cached = true
        val record = context.momentModel.astro.getSunMoonState().sun
        val index = record.elevation
        val sunColor = sunColorTable.get(index.toFloat()) as Float
        val value = adjustForPrecipitation(sunColor)
        val stormColor: Int
        var result: Int
        if (weather.sky.thunderstorm.have()) {
            stormColor = 0xffffff
            val v = if (index > 3.0) min(0.6f, value) else value
            result = ColorUtil.scale(stormColor, v)
            if (context.waterColors.isFlashing()) {
                val wetness = context.waterColors.getFlashIntensity()
                val v2 = min(1f, wetness + 0.5f)
                result = ColorUtil.interpolate(result, v2, 0xffffff)
            }
        } else {
            stormColor = 0xffffff
            result = ColorUtil.scale(stormColor, value)
        }
        cachedColor = result
        return cachedColor
    }

    /**
     * Only factors from 0.8 to 1 are remapped, onto the range 0.8 to max. For rain, max is 0.8, so
     * 0.9 becomes 0.8 + 0.1 * 0 / 0.2 = 0.8. For snow or hail, max is 1 and values pass through
     * unchanged. Without precipitation, the value is returned as is.
     */
    private fun adjustForPrecipitation(value: Float): Float {
        val precipitation = weather.sky.precipitation
        if (!precipitation.have()) {
            return value
        }
        val mode = precipitation.mode
        val max = if (mode == "snow" || mode == "hail") 1f else 0.8f
        if (value < 0.8f) {
            return value
        }
        if (value > 1f) {
            return value
        }
        return 0.8f + (value - 0.8f) * (max - 0.8f) / (1f - 0.8f)
    }

    /**
     * Reads baseColor as set by the last updateColor, not the cached value from getBaseColor.
     */
    private fun computeCloudColor(): Int {
        val brightness = ColorUtil.brightness(baseColor)
        val haze = if (weather.sky.thunderstorm.have()) 0x888888 else 0xe8e8ff
        return ColorUtil.scale(haze, adjustForPrecipitation(brightness))
    }

    /**
     * Clears only the cache; invalidate also flags lightChanged.
     */
    fun reset() {
        cached = false
    }

    fun isDark(): Boolean {
        val v = getBrightness()
        return v < 0.5
    }

    val day: Boolean
        get() = isDark()

    fun update() {
        updateColor()
    }

    fun invalidate() {
        cached = false
        context.ensureChanges().lightChanged = true
    }

    fun getColorMap(): SunColorGradient {
        return sunColorMap
    }

    /**
     * baseColor here is the sun gradient color, raised to minBrightness lightness if it falls
     * below it. The moon's gradient color replaces it only when the moon is above the horizon, the
     * sky is clear or fair, and the moon color is brighter. The result is then mixed toward the
     * cloud color by the overcast phase.
     */
    private fun updateColor() {
        val sunMoonState = context.momentModel.astro.getSunMoonState()
        val sunWay = sunMoonState.sun
        val lunarWay = sunMoonState.moon
        val sunPhase = sunWay.elevation
        var sunColor = sunColorMap.get(sunPhase.toFloat()) as Int
        HslConverter.rgbToHsl(sunColor, tempColor)
        val brightness = tempColor.getLightness()
        if (brightness < minBrightness) {
            tempColor.setLightness(minBrightness)
            sunColor = HslConverter.hslToRgb(tempColor)
        }
        baseColor = sunColor
        val lunarPhase = lunarWay.elevation
        nightColor = cloudColorTable.get(lunarPhase.toFloat()) as Int
        var skyColor = baseColor

        val cloudMode = weather.sky.clouds.value
        if (lunarPhase > 0 && (cloudMode == "clear" || cloudMode == "fair")) {
            val sunBrightness = ColorUtil.brightness(baseColor)
            val moonBrightness = ColorUtil.brightness(nightColor)
            if (moonBrightness > sunBrightness) {
                skyColor = nightColor
            }
        }
        val overcastTransitionPhase = weather.sky.getOvercastTransitionPhase()
        if (overcastTransitionPhase != 0f) {
            val cloudColor = computeCloudColor()
            skyColor = ColorUtil.mix(skyColor,cloudColor, overcastTransitionPhase)
        }
        // An unchanged color returns before ensureChanges, so a steady sky schedules no
        // validation.
        if (currentColor == skyColor) return
        currentColor = skyColor
        context.ensureChanges().lightChanged = true
    }

    companion object
}
