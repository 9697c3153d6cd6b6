/*
 * Shows a button that names the source of the current weather, with an antenna icon, and opens the
 * weather's link when clicked. The button is built when the panel is constructed, and start and
 * stop attach and detach clickListener. update sets the button's label, icon and enabled state, or
 * hides it when the weather is missing or expired.
 */
package app.weather.details

import app.layout2.ButtonControl
import app.weather.landscape.WeatherStage
import core.Log
import core.Threads
import i18n.Strings
import config.FeatureFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.weather.WeatherManager

class WeatherLinkButtonPanel : Log2() {
    private var antennaIcon: TextureBitmap? = null

    /**
     * Creates the antenna bitmap on the first call and returns that same instance afterwards.
     */
    private fun getAntennaIcon(): TextureBitmap {
        if (antennaIcon == null) {
            val texture = WeatherStage.getInstance().getUiAtlas().createBitmap("antenna")
            texture.mode = 2
            antennaIcon = texture
        }
        return antennaIcon!!
    }

    override fun start() {
        button.onAction.add(clickListener)
        button.setFontStyle(getHost().getButtonFontStyle())
    }

    override fun stop() {
        button.onAction.remove(clickListener)
    }

    override fun getContainer(): DisplayObject {
        return button
    }

    override fun update() {
        val app = getHost();
        val state = app.momentModel
        val weather = state.weather
        // checkNotNull throws IllegalStateException when the location has no city info, even in
        // cases where the button would be hidden.
        val cityInfo = checkNotNull(state.location.resolveCityInfo())
        val stationInfo = cityInfo.getStationInfo()
        val haveWeather = weather.have && !weather.isExpired();
        if (haveWeather) {
            val providerId = weather.providerId;
            val url = weather.link?.url;
            button.setEnabled(url != null)

            // The station's name is used when station info exists and the weather is not
            // substituted. Otherwise the provider's short name is used, and failing that the
            // localized "Unknown".
            var name: String? = null;
            if (stationInfo != null && !weather.isSubstituted()) {
                name = stationInfo.getName();
            } else if (providerId != null) {
                name = WeatherManager.getShortProviderName(providerId)
            }
            if (name == null) {
                name = Strings.localize("Unknown");
            }
            button.getLabel().text = name;

            val icon = getAntennaIcon();
            button.setIcon(icon)
            button.validate()
        }
        button.setVisible(haveWeather)
    }

    private val clickListener = EventListener<Event> {
        // Clicks are ignored while the host is not interactive or the weather has no link. The URL
        // is opened on the main thread, and a null URL is only logged.
        if (!getHost().isInteractive()) {
            return@EventListener
        }
        val weather = getHost().momentModel.weather;
        val link = weather.link ?: return@EventListener
        val url = link.url;
        Threads.getMainThreadController().post {
            if (url == null) {
                Log.error("url missing")
                return@post
            }
            FeatureFlags.openUrl(url)
        }
    }
    /**
     * Built during construction, so the Stage instance must exist when the panel is created.
     * Padding on each side is one dpi unit, and the minimum width is 50 units.
     */
    private val button = let {
        val scale = Stage.getInstance().getUiManager().getDpiScale()

        val button = ButtonControl();
        button.name = "yo-transparent-button"

        button.init()
        button.autoSize = true;
        button.setLayoutMode(0)
        button.setBackgroundMode("alpha")
        button.setForegroundMode("color")
        button.setPaddingTop(scale);
        button.setPaddingBottom(scale);
        button.setPaddingLeft(scale);
        button.setPaddingRight(scale);
        button.setLabelOffsetX(0f);
        button.setLabelOffsetY(0f);
        button.minWidth = 50 * scale
        button;
    }
}
