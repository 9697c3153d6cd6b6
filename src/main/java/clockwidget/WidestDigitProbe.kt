/*
 * Finds which of the digits 0 to 9 measures widest in a plain TextView, for building sample
 * strings that are as wide as possible.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView

class WidestDigitProbe(context: Context) {
    private val textView: TextView
    val widestDigit: String
        get() = findWidestDigit(textView)

    companion object {
        fun findWidestDigit(textView: TextView): String {
            // Widths are compared at a fixed 10 px size; the strict > keeps the lower digit on
            // ties, and "0" is returned if every width is 0.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f)
            val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            var maxWidth = 0
            var result = "0"
            for (digit in digits) {
                textView.text = digit
                textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
                if (textView.measuredWidth > maxWidth) {
                    maxWidth = textView.measuredWidth
                    result = digit
                }
            }
            return result
        }
    }

    init {
        textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
