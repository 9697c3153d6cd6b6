/*
 * Shows the weather station or provider name with an antenna icon on a transparent button, and
 * opens the weather link's URL when the button is pressed. onAttach and onDetach add and remove
 * the press listener. update relabels the button and enables it only when a URL exists.
 */
package app.weather.detail

import core.Clock
import app.layout2.ButtonControl
import i18n.Strings
import settings.AppSettings
import app.weather.landscape.WeatherStage
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.weather.WeatherManager

/**
 * Row showing the weather station or provider name with an antenna icon.
 * Clicking opens the weather link URL.
 */
class ProviderLinkItem : WeatherItem() {
    /**
     * Padding is 1 × dpiScale on every side, minimum width and height are zero, and content height
     * is 50 × dpiScale.
     */
    private val button: ButtonControl by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val scale = stage.helper.dpiScale
        ButtonControl().also { b ->
            b.name = "yo-transparent-button"
            b.initialize()
            b.motionPassThrough = true
            b.labelAlign = 0
            b.alphaKey = "alpha"
            b.colorKey = "color"
            val p = 1 * scale
            b.topPadding = p
            b.bottomPadding = p
            b.leftPadding = p
            b.rightPadding = p
            b.minHeight = 0f
            b.minWidth = 0f
            b.contentHeight = 50 * scale
        }
    }

    private val antenna: TextureBitmap by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val bitmap = stage.uiAtlas.createBitmap("antenna")
        bitmap.mode = 2
        bitmap
    }

    /**
     * Kept in a field so that onDetach removes the same listener instance that onAttach added.
     */
    private val linkListener = EventListener<Any?> { onLinkEvent() }

    /**
     * Presses are ignored while the inspector is not interactive or the weather has no link or
     * URL. The URL is read at press time, and opening it is posted to the Clock thread.
     */
    private fun onLinkEvent() {
        if (!inspector.isInteractive()) return
        val link = inspector.momentModel.weather.link ?: return
        val url = link.url ?: return
        Clock.getThread().post { AppSettings.openUrl(url) }
    }

    override val view: DisplayObject get() = button

    override fun onAttach() {
        button.fontStyle = inspector.getButtonFontStyle()
        button.pressed.add(linkListener)
    }

    override fun onDetach() {
        button.pressed.remove(linkListener)
    }

    override fun update() {
        val model = inspector.momentModel
        val weather = model.weather
        // The !! throws if the location yields no city info.
        val city = model.location.resolveCityInfo()!!
        val station = city.stationInfo
        val providerId = weather.providerId
        val link = weather.link
        val url = link?.url
        button.enabled = url != null

        // The station name wins unless the weather is substituted, and the short provider name
        // comes next. A null from either path, or no provider, falls back to the Unknown string.
        val name = when {
            station != null && !weather.isSubstituted() -> station.name
            providerId != null -> WeatherManager.getShortProviderName(providerId)
            else -> null
        } ?: Strings.get("Unknown")
        button.ensureTextField().setText(name)
        button.icon = antenna
        button.validate()
    }
}
