/*
 * The panel builds its three children in doInit from the stage's font styles, then keeps their
 * texts in step with the moment model and their colour and alpha in step with the UI manager. It
 * listens to both only while it is on a stage. doLayout places the children by orientation and
 * sets only the panel's height; the width comes from outside. Text and style updates are skipped
 * until the panel is initialised, because the text fields exist only after doInit.
 */
package app.screen

import app.landscape.widget.TemperatureIndicator
import app.layout2.Control
import app.menu.TextField
import app.menu.TextFieldFactory
import i18n.Strings
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The weather panel of the phone screen: the current temperature of the moment, the sky under it
 * in words and the wind (speed and direction). In portrait the texts stand right of the
 * temperature, in landscape under it.
 */
class WeatherPanel(private val momentModel: MomentModel) : Control() {
    val temperature = TemperatureIndicator(momentModel)
    /**
     * Made in doInit; reading it earlier throws, which is why updateTexts and applyStyle check
     * isInitialized first.
     */
    lateinit var skyText: TextField
        private set
    lateinit var windText: TextField
        private set
    private var portrait = true

    private val momentListener = EventListener<DeltaEvent> {
        val delta = it.value as MomentModelDelta
        if (delta.all || delta.weather) {
            updateTexts()
        }
    }

    /**
     * Any change of the UI manager applies its colour and alpha to both texts again.
     */
    private val styleListener = EventListener<Event> {
        applyStyle()
    }

    fun isPortrait(): Boolean = portrait

    /**
     * Setting the same value again does nothing, so a repeated call does not force a layout.
     */
    fun setPortrait(value: Boolean) {
        if (portrait == value) return
        portrait = value
        invalidate()
    }

    override fun doInit() {
        val registry = requireStage().uiManager.getRequiredController()
        temperature.fontStyle = registry.temperatureFontStyle
        addChild(temperature)
        skyText = TextFieldFactory.create(registry.mediumFontStyle)
        addChild(skyText)
        windText = TextFieldFactory.create(registry.smallFontStyle)
        addChild(windText)
    }

    private fun updateTexts() {
        if (!isInitialized) return
        val weather = momentModel.weather
        skyText.setText(WeatherUtil.formatDescription(weather))
        // Stays empty while no weather is loaded, so the wind line then shows nothing.
        var wind = ""
        if (weather.have) {
            val direction = WeatherUtil.formatWindDirection(weather)
            wind = Strings.get("Wind") + " " + WeatherUtil.formatWindSpeed(weather)
            // The text reads "Wind <speed>, <direction>"; when the direction text is empty, the
            // comma and the direction are left out.
            if (direction.isNotEmpty()) {
                wind += ", $direction"
            }
        }
        windText.setText(wind)
        applyStyle()
        invalidate()
    }

    private fun applyStyle() {
        if (!isInitialized) return
        // Off the stage there is no UI manager, and the texts keep their last colour and alpha.
        val uiManager = stage?.uiManager ?: return
        val color = uiManager.getIntProperty("color")
        val alpha = uiManager.getFloatProperty("alpha")
        skyText.setColor(color)
        skyText.alpha = alpha
        windText.setColor(color)
        windText.alpha = alpha
    }

    override fun doLayout() {
        val gap = floor(8 * requireStage().uiManager.dpiScale)
        // Validating first makes the temperature's width and height current before they are used
        // for the positions below.
        temperature.validate()
        val tw = temperature.width
        val th = temperature.height
        temperature.x = gap
        temperature.y = 0f
        val h: Float
        if (portrait) {
            val textX = gap + tw + gap
            val textsHeight = skyText.height + windText.height
            // The texts are centred against the temperature: th 60 and texts 40 give top 10. When
            // the texts are taller, top clamps to 0 and the panel takes the texts' height.
            val top = max(0f, floor((th - textsHeight) / 2))
            skyText.x = textX
            skyText.y = top
            windText.x = textX
            windText.y = top + skyText.height
            h = max(th, textsHeight)
        } else {
            skyText.x = gap
            skyText.y = th
            windText.x = gap
            windText.y = th + skyText.height
            // In landscape the texts stack under the temperature: th 60, sky 20 and wind 15 give h
            // 95.
            h = th + skyText.height + windText.height
        }
        // The panel is as tall as its content; its width is the one the screen sets.
        setSizeInternal(width, floor(h))
    }

    private fun setSizeInternal(w: Float, h: Float) {
        // When the height already matches, updateSize is skipped, so a layout with unchanged
        // content does not resize the panel again.
        if (actualHeight == h) return
        updateSize(w, h, false)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.changedEvent.add(styleListener)
        momentModel.onChange.add(momentListener)
        // Changes made while off the stage were not heard.
        updateTexts()
    }

    override fun doStageRemoved() {
        requireStage().uiManager.changedEvent.remove(styleListener)
        momentModel.onChange.remove(momentListener)
        super.doStageRemoved()
    }
}
