/*
 * Shows the pressure reading with an arrow whose angle and color follow the pressure trend. start
 * builds, only once, a horizontal container with a fixed-width label and the arrow. update decides
 * visibility and text and stores the arrow's color and alpha in fields. applyColors then applies
 * those values along with the theme's text color. onThemeChanged reuses the stored arrow values
 * until the next update.
 */
package app.weather.details

import app.landscape.widget.ArrowWidget
import app.layout.HorizontalLayout
import app.menu.TextField
import app.menu.TextFieldFactory
import app.weather.landscape.WeatherStage
import core.Log
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import tooltip.ChildLayoutContainer
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs

class PressureArrowPanel : Log2() {
    private var started = false
    private lateinit var container: ChildLayoutContainer
    private lateinit var label: TextField
    private lateinit var arrow: ArrowWidget
    /**
     * Arrow color and alpha are chosen by update; applyColors multiplies this alpha by the host's
     * text alpha.
     */
    private var arrowColor = 0xFFFFFF
    private var arrowAlpha = 1f;

    private fun applyColors() {
        label.setMultColor(getHost().getTextColor());
        label.setAlpha(getHost().getTextAlpha());
        arrow.getImage().setColor(arrowColor);
        arrow.getImage().setAlpha(arrowAlpha * getHost().getTextAlpha());
    }

    override fun start() {
        if (started) return
        started = true

        val scale = Stage.getInstance().getUiManager().dpiScale
        val layout = HorizontalLayout()
        layout.setGap(15 / 2f * scale)

        container = ChildLayoutContainer(layout)

        label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        label.setWidth(200 * scale)
        container.addChild(label)

        val arrowTexture = WeatherStage.getInstance().getUiAtlas().createBitmap("arrow1");
        arrowTexture.mode = 2;
        arrow = ArrowWidget(arrowTexture);
        arrow.setDirection((Math.PI / 6).toFloat())
        container.addChild(arrow)
    }

    override fun stop() {
    }

    override fun getContainer(): DisplayObject {
        return container
    }

    override fun onThemeChanged() {
        applyColors()
    }

    override fun update() {
        val missingDataLabel = WeatherStage.getInstance().weatherModel;
        val weather = getHost().momentModel.weather;
        val pressure = weather.pressure;
        var text = Strings.localize("Pressure")
        var have = weather.have
        var showArrow = have;
        arrowColor = getHost().getTextColor();
        arrowAlpha = getHost().getTextAlpha();

        // A pressure error hides the arrow. If the weather model counts the error as missing data,
        // the whole panel is hidden; otherwise the caption is reformatted with the error.
        if (have) {
            val error = pressure.error
            if (error != null) {
                showArrow = false
                if (missingDataLabel.isMissingData(error)) {
                    have = false
                } else {
                    text = missingDataLabel.formatLabel(text, error)
                }
            }
        }

        container.setVisible(have)
        // Returns before touching the label or colors, so the previous text stays in place while
        // hidden.
        if (!have) {
            return
        }

        if (showArrow) {
            text += " " + WeatherUtil.formatPressureValue(weather)
            arrowAlpha = 1f;
            val trend = pressure.trend;
            // A trend beyond the strong threshold gets the highlight color at 0.7 alpha. A NaN
            // trend shows the value without an arrow.
            if (!trend.isNaN()) {
                val color = trendColor(trend);
                if (color != -1) {
                    arrowColor = color;
                    arrowAlpha = .7f;
                }
                arrow.setDirection(Math.toRadians(trendAngle(trend).toDouble()).toFloat());
            } else {
                // No trend, no direction to show
                showArrow = false
            }
        }
        label.setText(text)
        container.invalidate()

        arrow.setVisible(showArrow)
        applyColors();
    }

    // Strong trends get a highlight color, -1 keeps the theme color
    private fun trendColor(trend: Float): Int {
        // The sign is ignored, so rises and falls of equal size get the same color.
        val abs = abs(trend)
        return if (abs > 0.6666667f) 16535634 else -1
    }

    companion object {
        /**
         * Maps a trend to an arrow angle in degrees. A magnitude above 0.6666667 tilts 70, above
         * 0.23333333 tilts 25, and anything else tilts 0. The tilt is negated for rising trends,
         * then offset by -90. For example, 0.8 gives -160, -0.3 gives -65 and 0.1 gives -90. NaN
         * is logged and returned as NaN.
         */
        fun trendAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Log.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val absTrend = abs(trend)
            var a = 0f
            if (absTrend > 0.6666667f) {
                a = 70f;
            } else if (absTrend > 0.23333333f) {
                a = 25f;
            }

            if (trend > 0) {
                a *= -1;
            }

            return a - 90
        }
    }
}
