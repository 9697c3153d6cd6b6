/*
 * Shows the dew point of the host's current weather as one text label, hidden while the weather
 * has no data. The label is created lazily on first use; update sets visibility and text, then
 * reapplies the host's text color and alpha. start and stop do nothing.
 */
package app.weather.details

import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DewPointPanel : Log2() {
    /**
     * Runs on the first access to label, so the host's font style must be available by then.
     */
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

        val weather = state.weather;

        val have = weather.have

        label.setVisible(have)
        if (have) {
            val text = WeatherUtil.formatDewPoint(weather);
            label.setText(text)
        }

        applyColors();
    }

    val label: TextField by labelLazy
}
