/*
 * Shows one weather icon frame from a texture array as a child bitmap, and lays a second cloud
 * bitmap over precipitation icons. `setWeather` asks the stage's icon picker for an index and
 * passes it to `updateIcon`. `updateIcon` creates both bitmaps lazily on first use and afterwards
 * only swaps their textures. `setWeather` then sets `precipitationChance`, whose setter fades the
 * precipitation bitmaps. `setIntensity` remaps the current index to another frame, so it relies on
 * a previous `setWeather`.
 */
package app.weather.panel

import app.layout2.Control
import app.weather.landscape.WeatherStage
import app.bridge.ErrorReporter
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Shows a weather icon, with an extra cloud layer for precipitation icons.
 */
class WeatherIconView(
    private val subTextures: Array<RegionImage>
) : Control() {

    @JvmField
    var iconIndex: Int = -1

    private var mainIcon: TextureBitmap? = null
    private var cloudIcon: TextureBitmap? = null

    /**
     * The setter skips equal values, but NaN never equals itself, so assigning NaN always
     * reapplies the alpha.
     */
    var precipitationChance: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            applyPrecipitationAlpha()
        }

    val intensity: String
        get() = WeatherIcon.findPrecipitationIntensity(iconIndex)

    /**
     * A zero stamp is reported to ErrorReporter but is still stored.
     */
    var stamp: Long = 0L
        set(value) {
            field = value
            if (value == 0L) ErrorReporter.reportError(IllegalStateException("value is 0"))
        }

    private fun updateIcon(newIconIndex: Int) {
        // Repeating the current index while shown is a no-op, so the texture and alpha are left untouched.
        if (iconIndex == newIconIndex && visible) return
        // An index of -1 or UNSUPPORTED hides the view and returns before `iconIndex` changes, so
        // the old index is kept.
        val isSupported = !(newIconIndex == WeatherIcon.UNSUPPORTED || newIconIndex == -1)
        visible = isSupported
        if (!isSupported) return

        // This is false when the same index arrives while the view is hidden; only visibility
        // flips back and the textures stay as they were.
        if (iconIndex != newIconIndex) {
            iconIndex = newIconIndex
            val subTexture = subTextures[newIconIndex]
            var mainIconChild: TextureBitmap? = mainIcon
            if (mainIconChild == null) {
                mainIconChild = TextureBitmap(subTexture).apply {
                    mode = 2
                }
                addChild(mainIconChild)
                mainIcon = mainIconChild
            } else {
                mainIconChild.textureSource = subTexture
            }
            // The alpha is reset so a plain icon does not keep the fade of an earlier
            // precipitation icon; for precipitation, `applyPrecipitationAlpha` below overrides it.
            mainIconChild.alpha = 1f
            if (WeatherIcon.isPrecipitation(newIconIndex)) {
                var cloudIconChild = cloudIcon
                if (cloudIconChild == null) {
                    // The cloud bitmap is created once from PRECIPITATION_CLOUD, and its texture
                    // is replaced by the choice just below.
                    val cloudSubTexture = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                    cloudIconChild = TextureBitmap(cloudSubTexture).apply {
                        this.mode = 2
                    }
                    addChild(cloudIconChild)
                    cloudIcon = cloudIconChild
                }
                val cloudIconIndex =
                    if (newIconIndex == WeatherIcon.THUNDERSTORM) WeatherIcon.THUNDERSTORM_CLOUD
                    else WeatherIcon.PRECIPITATION_CLOUD
                cloudIconChild.textureSource = subTextures[cloudIconIndex]
                cloudIconChild.visible = true
                applyPrecipitationAlpha()
            } else {
                cloudIcon?.visible = false
            }

            // The control is sized from the main bitmap only; the cloud layer does not affect it.
            setSize(mainIconChild.width, mainIconChild.height)
        }
    }

    private fun applyPrecipitationAlpha() {
        val alpha = WeatherIcon.computePrecipitationChanceAlpha(precipitationChance)
        // apply alpha for precipitation icons
        if (WeatherIcon.isPrecipitation(iconIndex)) mainIcon?.alpha = alpha
        // The cloud's alpha is set for any index, because it is hidden anyway when the icon is not
        // precipitation.
        cloudIcon?.alpha = alpha
    }

    fun setWeather(weather: MomentWeather, isDay: Boolean) {
        val iconId = WeatherStage.getInstance().iconPicker.pickForDayTime(weather, isDay)
        updateIcon(iconId)
        // This runs after `updateIcon`, so the precipitation alpha is applied to the new icon.
        // Weather without precipitation data gives NaN.
        precipitationChance = if (weather.sky.precipitation.have()) {
            weather.sky.precipitation.probability
        } else {
            Float.NaN
        }
    }

    fun setIntensity(intensity: String) {
        // The current `iconIndex` is the base frame, so `setWeather` must have set a supported
        // icon first.
        updateIcon(WeatherIcon.pickFrameIndexForIntensity(iconIndex, intensity))
    }

    companion object
}
