/*
 * Computes text sizes and paddings for the small clock widget's time, AM/PM marker and temperature
 * from its pixel width and height, and stores them in a ClockWidgetView. Callers set width,
 * height, large and controlsShown before calling configure, which reads them directly and through
 * availableWidth. ClockTextSizeCalculator fits each text to a height. When the width is known,
 * calculateWidthRatio measures the result in the shared TextView, and the time and AM/PM are laid
 * out again smaller if they overflow.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import app.device.DimensionUtils
import app.widget.ClockWidgetView
import core.Logger
import math.FloatRounding
import yo.app.R

/**
 * Configures text sizes and paddings of the small clock widget:
 * time, AM/PM marker and temperature.
 */
class ClockSmallViewConfigurator(private val context: Context) {

    private val widestDigitProbe = WidestDigitProbe(context)
    private val textView = TextView(context)

    /**
     * Sums the measured widths of "99:99" and, if AM/PM params are given, "AM", each at its
     * computed size and paddings, and returns the shrink factor needed to fit availableWidth.
     * Example: 200 px available and 250 px measured give 0.8, while 180 px measured gives 1.
     */
    private fun calculateWidthRatio(textParams: TextLayoutParams, amPmParams: TextLayoutParams?): Float {
        textView.setPadding(0, textParams.paddingTop, 0, textParams.paddingBottom)
        textView.text = "99:99"
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textParams.textSize.toFloat())
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        var width = textView.measuredWidth
        if (amPmParams != null) {
            textView.setPadding(0, amPmParams.paddingTop, 0, amPmParams.paddingBottom)
            textView.text = "AM"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmParams.textSize.toFloat())
            textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            width += textView.measuredWidth
        }
        val availableWidth = availableWidth
        return if (availableWidth >= width) {
            1f
        } else availableWidth.toFloat() / width
    }

    /**
     * Get horizontal space for clock text
     */
    private val availableWidth: Int
        /**
         * Half the widget width, less the config button touch width when controlsShown, less 4 dp;
         * it is 0 when width is unset. Example at 2x density with controls hidden: 500 / 2 - 8 =
         * 242.
         */
        private get() {
            return if (width <= 0) 0 else (if (controlsShown) width - context.resources.getDimensionPixelSize(R.dimen.widget_config_button_touch_width) else width) / 2 - DimensionUtils.dpToPx(context, 4)
        }

    /**
     * A height of 0 or less skips the padding interpolation; a width of 0 or less skips the width
     * correction and the temperature width limit.
     */
    var large = false
    var controlsShown = false
    var width = 0
    var height = 0
    fun configure(clockWidgetView: ClockWidgetView) {
        if (Logger.enabled) {
            Logger.debug(LOG_TAG, "configure: w=$width, h=$height, big=$large, ctrl=$controlsShown")
        }

        // CLOCK
        val clockTextSizeCalculator = ClockTextSizeCalculator(context)
        val digit = widestDigitProbe.widestDigit
        var text = "$digit$digit:$digit$digit"
        if (clockWidgetView.isAmPmShown) {
            text += "AM"
        }
        var maxHeight = DimensionUtils.dpToPx(context, 40)
        var heightL = DimensionUtils.dpToPx(context, 71)
        var padding = DimensionUtils.dpToPx(context, 1)
        var paddingA = DimensionUtils.dpToPx(context, 16)
        var paddingB = DimensionUtils.dpToPx(context, 20)
        if (height > 0) {
            if (large) {
                maxHeight = DimensionUtils.dpToPx(context, 72)
                heightL = DimensionUtils.dpToPx(context, 72)
                paddingA = DimensionUtils.dpToPx(context, 37)
                paddingB = DimensionUtils.dpToPx(context, 37)
                padding = DimensionUtils.dpToPx(context, 5)
            }
            // Unclamped linear interpolation: at 1x density, height 55 gives (55 - 40) / 31 * 4 =
            // 1.9, truncated to 1, so paddingA is 17. In large mode both differences are 0, so the
            // float result is NaN, which converts to 0.
            paddingA += ((height - maxHeight) / (heightL - maxHeight).toFloat() * (paddingB - paddingA).toFloat()).toInt()
        }
        clockWidgetView.timeParams = clockTextSizeCalculator.layoutText(availableWidth, paddingA + padding * 2, text, padding)
        if (clockWidgetView.isAmPmShown) {
            val timeParams = clockWidgetView.timeParams
            if (timeParams != null) {
                // The AM/PM height budget is a third of the time text size plus its paddings, with
                // no width limit.
                clockWidgetView.setAmPmParams(clockTextSizeCalculator.layoutText(0, padding * 2 + timeParams.textSize / 3, "AM", padding))
            }
        }
        var timeParams = checkNotNull(clockWidgetView.timeParams)
        if (width > 0) {
            val widthRatio = calculateWidthRatio(timeParams, clockWidgetView.amPmParams)
            if (Logger.enabled) {
                Logger.debugFormat("ClockTextSizeCalculator", "configure: width correction %f factor", widthRatio)
            }
            if (widthRatio < 1f) {
                // Example: size 100 at ratio 0.8 gives 80 and a delta of 20; adding 10 to the
                // padding on each side takes 20 px from the glyph room in the relayout below.
                val textSize = FloatRounding.roundToInt(widthRatio * timeParams.textSize)
                val delta = timeParams.textSize - textSize
                val newPadding = padding + delta / 2
                timeParams = clockTextSizeCalculator.layoutText(0, paddingA + padding * 2, "99:99", newPadding)
                clockWidgetView.setAmPmParams(clockTextSizeCalculator.layoutText(0, newPadding * 2 + timeParams.textSize / 3, "AM", newPadding))
                clockWidgetView.timeParams = timeParams
            }
        }

        // DIMENSIONS
        val temperatureLeftMargin = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_temperature_left_margin)
        // TEMPERATURE
        val temperatureMaxWidth = if (width > 0) availableWidth - (paddingA + padding * 2) - temperatureLeftMargin else 0
        val temperatureParams = clockTextSizeCalculator.layoutText(temperatureMaxWidth, paddingA + padding * 2, "+00", (paddingA + padding * 2) / 8)
        clockWidgetView.temperatureParams = temperatureParams
        temperatureParams.leftMargin = temperatureLeftMargin
    }

    companion object {
        private const val LOG_TAG = "ClockSmallViewConfigurator"
    }

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
