/*
 * Shows a pressure line, made of a label and a formatted value, followed by an arrow turned by the
 * pressure trend. update reads the inspector's moment weather, sets the text, picks the arrow's
 * color and alpha, and turns the trend into an angle with computeArrowAngle. The chosen color and
 * alpha stay in fields so refresh can reapply them.
 */
package app.weather.detail

import log.Log2
import app.landscape.widget.ArrowWidget
import app.layout.HorizontalLayout
import i18n.Strings
import app.menu.TextField
import app.weather.landscape.WeatherStage
import rs.lib.mp.pixi.DisplayObject
import tooltip.ChildLayoutContainer
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Shows the pressure value next to an arrow rotated by the pressure trend.
 * A strong trend is highlighted with a different arrow color.
 * The arrow is visible only when the pressure is known and its trend is not NaN.
 */
class PressureItem : WeatherItem() {
    /**
     * The text is added before the arrow, so the arrow follows it in the horizontal layout.
     */
    private val root: ChildLayoutContainer by lazy {
        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        ChildLayoutContainer(layout).also { container ->
            container.name = "pressure"
            container.addChild(textView)
            container.addChild(arrow)
        }
    }

    private val textView: TextField by lazy {
        inspector.createTextField("[pressure]")
    }

    /**
     * The inspector's stage must be a WeatherStage. The pivot offsets scale with dpiScale; for
     * example, they are -5 at a scale of 2.
     */
    private val arrow: ArrowWidget by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val scale = stage.helper.dpiScale
        val bitmap = stage.uiAtlas.createBitmap("arrow1")
        bitmap.mode = 2
        ArrowWidget(bitmap).also { arrow ->
            arrow.pivotX = -2.5f * scale
            arrow.pivotY = -2.5f * scale
        }
    }

    /**
     * Arrow color and alpha picked by the last update. applyColors multiplies this alpha by the
     * inspector's text alpha.
     */
    private var color: Int = 0xFFFFFF
    private var alpha: Float = 1f

    override val view: DisplayObject get() = root

    override fun onAttach() {
        // nothing extra
    }

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure
        val text = kotlin.text.buildString {
            append(Strings.get("Pressure"))
            append(" ")
        }
        color = inspector.getTextColor()
        alpha = inspector.getTextAlpha()
        val arrowVisible: Boolean
        // A pressure error or missing weather shows the label followed by a question mark and
        // hides the arrow.
        if (pressure.error != null || !weather.have) {
            textView.setText(text + "?")
            arrowVisible = false
        } else {
            textView.setText(text + WeatherUtil.formatPressureValue(weather))
            alpha = 1f
            val trend = pressure.trend
            arrowVisible = if (!trend.isNaN()) {
                // A trend beyond 2/3 in either direction paints the arrow red at 0.7 alpha. Weaker
                // trends keep the text color at alpha 1.
                if (Math.abs(trend) > 2f / 3) {
                    color = 0xFC5052
                    alpha = 0.7f
                }
                val angle = computeArrowAngle(trend)
                arrow.setDirection((angle * Math.PI / 180).toFloat())
                true
            } else {
                false
            }
        }
        arrow.setVisible(arrowVisible)
        applyColors()
        root.invalidate()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        textView.setMultColor(inspector.getTextColor())
        textView.setAlpha(inspector.getTextAlpha())
        arrow.getImage().setColor(color)
        arrow.getImage().setAlpha(alpha * inspector.getTextAlpha())
    }

    companion object {
        /**
         * Maps the trend to degrees. A magnitude above 2/3 gives 70, above about 0.233 gives 25,
         * and anything else gives 0. A rising trend negates this, and then 90 is subtracted. For
         * example, 0.5 gives -25 - 90 = -115, -1 gives 70 - 90 = -20, and 0.1 gives -90. NaN is
         * logged and returned unchanged.
         */
        fun computeArrowAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Log2.log("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val value = Math.abs(trend)
            val angle0 = when {
                value > 2f / 3 -> 70f
                value > 0.23333333f -> 25f
                else -> 0f
            }
            val angle = if (trend > 0) -angle0 else angle0
            return angle - 90
        }
    }
}
