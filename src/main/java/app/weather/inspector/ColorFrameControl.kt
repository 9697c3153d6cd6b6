package app.weather.inspector

import app.layout2.Control
import app.weather.detail.*
import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta

/**
 * The weather inspector's card: the moment's weather in detail, one [WeatherItem] a row (the sky
 * in words, feels-like temperature, humidity, pressure and its trend, sun and moon, when the
 * weather was updated, its provider) inside a thin frame. The skin ([app.landscape.widget.ThemeSkin]) gives its fonts, the frame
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
    private val column = DisplayObjectContainer()
    private val items = listOf(DescriptionDetail(), FeelsLikeDetail(), HumidityDetail(), DewPointDetail(),
        PressureItem(), UvIndexItem(), VisibilityItem(), WaterTemperatureItem(), SunriseItem(), SunsetItem(),
        DayLengthDetail(), MoonPhaseDetail(), UpdateTimeItem(), ProviderLinkItem())

    private val momentListener = EventListener<DeltaEvent> {
        val delta = it.value as MomentModelDelta
        if (delta.all || delta.weather || delta.day) {
            updateItems()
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

    override fun doInit() {
        frame.setColor(frameColor)
        addChild(frame)
        addChild(column)
    }

    /**
     * The rows are attached once the moment has weather (the provider row reads the place's city,
     * known by then), and refreshed on each change.
     */
    private fun updateItems() {
        if (!isInitialized) return
        if (items[0].isAttached) {
            items.forEach { it.update() }
        } else if (momentModel.weather.have) {
            items.forEach { it.attach(this, column) }
        }
        invalidate()
    }

    override fun doLayout() {
        val scale = requireStage().uiManager.dpiScale
        val pad = floor(8 * scale)
        val line = max(1f, floor(scale))
        var y = pad
        var w = 0f
        for (item in items) {
            if (!item.isAttached) continue
            val view = item.view
            if (!view.isVisible) continue
            rs.lib.mp.pixi.DisplayUtil.validateLayout(view)
            view.x = pad
            view.y = y
            y += rs.lib.mp.pixi.DisplayUtil.heightOf(view)
            w = max(w, rs.lib.mp.pixi.DisplayUtil.widthOf(view))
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
        updateItems()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        items.filter { it.isAttached }.forEach { it.detach() }
        super.doStageRemoved()
    }
}
