/*
 * Shows the humidity of the host's current weather as one text label that is hidden without data.
 * The label is created lazily with the host's font style. update formats text only when data
 * exists, so the previous text stays while hidden, and it reapplies theme colors on every call.
 */
package app.weather.details

import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityPanel : Log2() {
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
        val weather = getHost().momentModel.weather

        val have = weather.have

        if (have) {
            val text = WeatherUtil.formatHumidity(weather);
            label.setText(text)

        }
        label.setVisible(have)

        applyColors();
    }

    private val label: TextField by labelLazy
}
