/*
 * Sums the sizes of layout pieces given in pixels, in dp or as measured text. A horizontal piece
 * adds its width to the total width; any other piece adds its height to the total height. Each
 * size is also appended to a list, and clear empties the list and zeroes both totals.
 */
package clockwidget

import android.content.Context
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import app.device.DimensionUtils
import math.FloatRounding
import kotlin.math.ceil

class LayoutSizeAccumulator(private val context: Context) {
    private val sizes: MutableList<Size?>
    private val textView: TextView
    private var totalWidth = 0
    private var totalHeight = 0
    fun addSize(width: Int, height: Int, horizontal: Boolean) {
        sizes.add(Size(width, height))
        if (horizontal) {
            totalWidth += width
        } else {
            totalHeight += height
        }
    }

    /**
     * Measures the text unconstrained in a reused, centered TextView at the given pixel size.
     */
    fun addText(textSize: Int, text: CharSequence, horizontal: Boolean) {
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        sizes.add(Size(textView.measuredWidth, textView.measuredHeight))
        if (horizontal) {
            totalWidth += sizes.last()!!.width
        } else {
            totalHeight += sizes.last()!!.height
        }
    }

    /**
     * Converts dp to pixels and rounds up, so a 10.2 px result counts as 11.
     */
    fun addDpSize(width: Int, height: Int, horizontal: Boolean) {
        val realWidth = DimensionUtils.dpToPxFloat(context, width.toFloat())
        val realHeight = DimensionUtils.dpToPxFloat(context, height.toFloat())
        sizes.add(Size(FloatRounding.roundToInt(ceil(realWidth.toDouble())), FloatRounding.roundToInt(ceil(realHeight.toDouble()))))
        if (horizontal) {
            totalWidth += sizes.last()!!.width
        } else {
            totalHeight += sizes.last()!!.height
        }
    }

    fun getTotalWidth(): Int {
        return totalWidth
    }

    fun clear() {
        sizes.clear()
        totalHeight = 0
        // Copies the just-zeroed height, so both totals end at 0.
        totalWidth = totalHeight
    }

    init {
        sizes = ArrayList<Size?>()
        textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setGravity(Gravity.CENTER)
    }
}
