package app.weather.inspector

import app.layout2.Control
import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import i18n.Strings
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The weather inspector's card: the moment's weather in detail (title: the sky in words, body:
 * feels-like temperature, caption: humidity and pressure, label: when the weather was updated)
 * inside a thin frame. The skin ([app.landscape.widget.ThemeSkin]) gives its fonts, the frame
 * colour and, for the "background" variant, a background skin.
 */
class ColorFrameControl(val momentModel: MomentModel) : Control() {
    private var titleFontStyle: FontStyle? = null
    private var bodyFontStyle: FontStyle? = null
    private var captionFontStyle: FontStyle? = null
    private var labelFontStyle: FontStyle? = null
    private var frameColor = 0xffffff
    private var backgroundSkin: DisplayObject? = null
    private val frame = ColorRect()
    private val fields = ArrayList<TextField>()

    private val momentListener = EventListener<DeltaEvent> {
        val delta = it.value as MomentModelDelta
        if (delta.all || delta.weather) {
            updateTexts()
        }
    }

    fun setTitleFontStyle(value: FontStyle) { titleFontStyle = value }
    fun setBodyFontStyle(value: FontStyle) { bodyFontStyle = value }
    fun setCaptionFontStyle(value: FontStyle) { captionFontStyle = value }
    fun setLabelFontStyle(value: FontStyle) { labelFontStyle = value }

    /** Shows or hides the frame line (the wallpaper's background card has none). */
    fun setFrameVisible(value: Boolean) {
        frame.isVisible = value
    }

    fun setFrameColor(value: Int) {
        frameColor = value
        frame.setColor(value)
    }

    fun setBackgroundSkin(value: DisplayObject?) {
        backgroundSkin?.let { removeChild(it) }
        backgroundSkin = value
        if (value != null) addChildAt(value, 0)
        invalidate()
    }

    /** The colour of the card's texts: its frame colour. */
    fun getTextColor(): Int = frameColor

    /** The alpha of the card's texts: the card's own alpha. */
    fun getTextAlpha(): Float = alpha

    /** The font of the card's detail lines: its body font. */
    fun getFontStyle(): FontStyle = bodyFontStyle ?: requireStage().uiManager.getRequiredController().mediumFontStyle

    fun getButtonFontStyle(): FontStyle = captionFontStyle ?: requireStage().uiManager.getRequiredController().smallFontStyle

    fun getTemperatureFontStyle(): FontStyle = requireStage().uiManager.getRequiredController().temperatureFontStyle

    /** A text field in the card's body font for one detail line, named [name]. */
    fun createTextField(name: String): TextField {
        val field = TextFieldFactory.create(getFontStyle())
        field.name = name
        return field
    }

    /** The texts shown, top to bottom (title, body, caption, label). */
    fun getTexts(): List<String> = fields.map { it.getText() }

    override fun doInit() {
        val registry = requireStage().uiManager.getRequiredController()
        frame.setColor(frameColor)
        addChild(frame)
        val styles = listOf(
            titleFontStyle ?: registry.mediumFontStyle,
            bodyFontStyle ?: registry.mediumFontStyle,
            captionFontStyle ?: registry.smallFontStyle,
            labelFontStyle ?: registry.smallFontStyle
        )
        for (style in styles) {
            val field = TextFieldFactory.create(style)
            fields.add(field)
            addChild(field)
        }
    }

    private fun updateTexts() {
        if (!isInitialized) return
        val weather = momentModel.weather
        fields[0].setText(WeatherUtil.formatDescription(weather))
        fields[1].setText(if (weather.have) Strings.get("Feels like") + " " + WeatherUtil.formatFeelsLike(weather) else "")
        fields[2].setText(if (weather.have) Strings.get("Humidity") + " " + WeatherUtil.formatHumidity(weather) + ", " +
            Strings.get("Pressure") + " " + WeatherUtil.formatPressureValue(weather) else "")
        fields[3].setText(if (weather.have) WeatherUtil.formatUpdateTime(weather, momentModel.moment.getTimeZone()) else "")
        invalidate()
    }

    override fun doLayout() {
        val scale = requireStage().uiManager.dpiScale
        val pad = floor(8 * scale)
        val line = max(1f, floor(scale))
        var y = pad
        var w = 0f
        for (field in fields) {
            field.x = pad
            field.y = y
            y += field.height
            w = max(w, field.width)
        }
        val h = y + pad
        if (explicitWidth.isNaN()) {
            updateSize(w + 2 * pad, h, false)
        } else {
            updateSize(width, h, false)
        }
        // A one-line frame along the card's left edge.
        frame.setSize(line, height)
        frame.x = 0f
        frame.y = 0f
        backgroundSkin?.let { rs.lib.mp.pixi.DisplayUtil.setSizeOf(it, width, height) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(momentListener)
        updateTexts()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        super.doStageRemoved()
    }
}
