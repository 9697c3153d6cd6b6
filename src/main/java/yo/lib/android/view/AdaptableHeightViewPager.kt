/*
 * A ViewPager that sizes itself to its tallest child whenever the parent does not fix its height
 * exactly.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class AdaptableHeightViewPager : ViewPager {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // Without an exact height, take the height of the tallest child
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // First pass with the original spec, before each child is measured on its own.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            var h = 0
            val count = childCount

            for (i in 0 until count) {
                val c = getChildAt(i)
                // Each child gets the pager's width spec and an unbounded height, so it reports
                // its natural height.
                c.measure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                val ch = c.measuredHeight
                if (ch > h) {
                    h = ch
                }
            }

            // Example: children measuring 120 and 200 give an exact height of 200; with no
            // children h stays 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        }

        // Commits the final size; for an EXACTLY spec from the parent this is the only pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
