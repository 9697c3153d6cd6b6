/*
 * Finds an integer pixel text size at which a string fits a height budget, and a width if one is
 * given. It also returns paddings that put the glyph edges padding pixels from the view edges.
 * layoutText stores its arguments in the public fields and runs computeTextLayout, so one instance
 * serves successive layouts. The size is searched one pixel at a time with Paint.getTextBounds,
 * starting from half the height, then checked and shrunk against a measured TextView.
 */
package clockwidget

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import core.Logger
import math.IntMath

/**
 * Utility for calculating the text size needed to fit into widget cell
 */
class ClockTextSizeCalculator(context: Context) {
    var maxWidth = 0
    var maxHeight = 0
    var padding = 0
    private val textView: TextView
    var text: String = ""
    private fun computeTextLayout(): TextLayoutParams {
        val paint = Paint()
        val textBounds = Rect()
        // Throws IllegalStateException unless maxHeight is positive and above padding; a padding
        // over half the height still leaves heightWithoutPadding negative, which the loops clamp
        // to 0.
        check(maxHeight > padding) { "Padding $padding is greater than height $maxHeight" }
        check(maxHeight > 0) { "Height holds incorrect value $maxHeight" }
        var textSize = maxHeight / 2
        var previousTextSize: Int
        val heightWithoutPadding = maxHeight - 2 * padding
        // Bounds of the text at the size that is finally chosen
        val textBoundsPrev = Rect()
        run {
            paint.textSize = textSize.toFloat()
            paint.getTextBounds(text, 0, text.length, textBounds)
            // Steps down while the glyph bounds are taller than the room, otherwise up while they
            // are shorter. previousTextSize and textBoundsPrev trail the probe by one step, so the
            // size kept is the one measured just before the condition flipped: stepping up from
            // 50, if 51 first fills the room, 50 is kept.
            if (textBounds.height() > IntMath.max(heightWithoutPadding, 0)) {
                previousTextSize = textSize
                while (textBounds.height() > IntMath.max(heightWithoutPadding, 0)) {
                    textBoundsPrev.set(textBounds)
                    paint.textSize = (textSize - 1).toFloat()
                    paint.getTextBounds(text, 0, text.length, textBounds)
                    if (textSize <= 0) {
                        Logger.error("error")
                    }
                    check(textSize > 0)
                    previousTextSize = textSize
                    textSize--
                }
            } else {
                previousTextSize = textSize
                while (textBounds.height() < IntMath.max(heightWithoutPadding, 0)) {
                    textBoundsPrev.set(textBounds)
                    paint.textSize = (textSize + 1).toFloat()
                    paint.getTextBounds(text, 0, text.length, textBounds)
                    // Throws when the bounds never reach the room.
                    check(textSize < 100000)
                    previousTextSize = textSize
                    textSize++
                }
            }
            textSize = previousTextSize
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.text = text
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        var paddingTop = padding
        var paddingBottom = padding
        // Baseline plus the negative bounds top is the blank space above the glyphs; blankHeight
        // below is the blank space under them.
        var textHeight = textView.baseline - -textBoundsPrev.top
        var blankHeight = textView.measuredHeight - (textView.baseline + textBoundsPrev.bottom)
        // Measured height less both blanks, which is the glyph bounds height.
        val heightError = textView.measuredHeight - textHeight - blankHeight
        if (heightError > maxHeight - 2 * padding) {
            do {
                textSize--
                paint.textSize = textSize.toFloat()
                paint.getTextBounds(text, 0, text.length, textBoundsPrev)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                textHeight = textView.baseline - -textBoundsPrev.top
                blankHeight = textView.measuredHeight - (textView.baseline + textBoundsPrev.bottom)
                check(textSize > 0)
            } while (textView.measuredHeight - textHeight - blankHeight - 2 * padding > maxHeight - 2 * padding)
        }
        // Width is fitted last, shrinking one pixel at a time until the measured width is at most
        // maxWidth, with both blanks kept in step.
        if (maxWidth > 0) {
            var textWidth = textView.measuredWidth
            if (textWidth > maxWidth) {
                do {
                    textSize--
                    paint.textSize = textSize.toFloat()
                    paint.getTextBounds(text, 0, text.length, textBoundsPrev)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                    textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    textHeight = textView.baseline - -textBoundsPrev.top
                    blankHeight = textView.measuredHeight - (textView.baseline + textBoundsPrev.bottom)
                    textWidth = textView.measuredWidth
                    check(textSize > 0)
                } while (textWidth > maxWidth)
            }
        }
        // Example: padding 5, measured height 60, baseline 48, bounds top -35 and bottom 2 give
        // blanks of 13 and 10, so paddingTop is -8 and paddingBottom -5, and the glyphs sit 5 px
        // from each edge; paddings can be negative.
        paddingTop += -textHeight
        paddingBottom += -blankHeight
        return TextLayoutParams().apply {
            this.textSize = textSize
            this.paddingTop = paddingTop
            this.paddingBottom = paddingBottom
        }
    }

    /**
     * A width of 0 means no width limit.
     */
    fun layoutText(width: Int, height: Int, text: String, padding: Int): TextLayoutParams {
        maxWidth = width
        maxHeight = height
        this.text = text
        this.padding = padding
        return computeTextLayout()
    }

    init {
        textView = TextView(context)
        textView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
