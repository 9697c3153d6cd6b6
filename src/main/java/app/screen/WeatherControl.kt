/*
 * The text follows the moment model only while the button is on a stage, and it is rebuilt in full
 * on each refresh, so repeated updates with the same weather give the same label.
 */
package app.screen

import app.layout2.ButtonControl
import app.model.AppWindow
import i18n.Strings
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The bar along the screen's bottom that names the weather's provider; a tap opens the weather
 * (the app model's weather action).
 */
class WeatherControl(val window: AppWindow) : ButtonControl() {
    private val momentModel = window.glModel.momentModel
    /**
     * Every change of the moment model reaches this listener; only a delta flagged as all or as
     * weather rewrites the text, and other changes leave it as it is.
     */
    private val momentListener = EventListener<DeltaEvent> {
        val delta = it.value as MomentModelDelta
        if (delta.all || delta.weather) updateText()
    }

    init {
        name = "yo-transparent-button"
    }

    private fun updateText() {
        val weather = momentModel.weather
        val provider = weather.providerId
        // Without loaded weather, or with loaded weather but a null provider id, the label falls
        // back to the translated "Weather".
        text = if (weather.have && provider != null) WeatherUtil.formatForecastProvider(provider) else Strings.get("Weather")
    }

    override fun onClick() {
        window.appModel.onOpenWeather.invoke()
    }

    override fun doStageAdded() {
        // The font style comes from the stage's UI controller, so it can only be set once a stage
        // exists, and it is set before super.doStageAdded runs.
        fontStyle = requireStage().uiManager.getRequiredController().mediumFontStyle
        super.doStageAdded()
        momentModel.onChange.add(momentListener)
        updateText()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        super.doStageRemoved()
    }
}
