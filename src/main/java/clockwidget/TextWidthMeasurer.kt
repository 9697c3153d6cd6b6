/*
 * Measures the unconstrained pixel width of text in one reused, centered TextView, at the pixel
 * size held in textSize.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TextWidthMeasurer(context: Context) {
    private val textView: TextView
    /**
     * Pixel size applied on every measurement; set it before calling measureWidth.
     */
    var textSize = 0

    private fun measureView(text: CharSequence): TextView {
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return textView
    }

    /**
     * Each call overwrites the shared view's text.
     */
    fun measureWidth(text: CharSequence): Int {
        return measureView(text).measuredWidth
    }

    init {
        textView = TextView(context)
        textView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        textView.setGravity(Gravity.CENTER)
    }
}
