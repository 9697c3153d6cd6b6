package clockwidget

/**
 * A text size in pixels that [ClockTextSizeCalculator] found to fit a cell, with the top and
 * bottom paddings that offset the TextView's own font spacing.
 */
class TextLayoutParams {
    var textSize = 0
    var paddingTop = 0
    var paddingBottom = 0
    /** The small clock's temperature: its gap to the clock, in px. */
    var leftMargin = 0

    override fun toString(): String = "TextLayoutParams(textSize=$textSize, paddingTop=$paddingTop, paddingBottom=$paddingBottom)"
}
