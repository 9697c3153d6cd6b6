/*
 * Shows the feels-like temperature of the host's current weather as one text label, hidden while
 * the weather has no data. update sets visibility and formats the text only when data exists, then
 * reapplies the host's text color and alpha. The label is created lazily on first use.
 */
package app.weather.details

import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikePanel : Log2() {
    private val labelLazy = lazy {
        val label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        label
    }

    private fun applyColors() {
        label.setMultColor(getHost().getTextColor());
        label.setAlpha(getHost().getTextAlpha());
    }

    override fun start() {

    }

    override fun stop() {
    }

    override fun getContainer(): DisplayObject {
        return label;
    }

    override fun onThemeChanged() {
        applyColors()
    }

    override fun update() {
        val state = getHost().momentModel;
        val weather = state.weather
        val have = weather.have
        label.setVisible(have)
        // Without data the old text is kept but hidden.
        if (have) {
            val text = WeatherUtil.formatFeelsLike(weather);
            label.setText(text)
        }
        applyColors();
    }

    private val label: TextField by labelLazy
}
