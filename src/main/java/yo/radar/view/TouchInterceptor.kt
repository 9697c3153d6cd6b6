/*
 * Keeps system gestures out of two 20 dp strips at the left and right edges, covering the top half
 * of the view, so touches there reach the children. The strips are recomputed after every layout.
 */
package yo.radar.view

import app.device.DeviceUtils
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

class TouchInterceptor constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val exclusionRects: MutableList<Rect> = mutableListOf()

    private fun updateExclusionRects() {
        // setSystemGestureExclusionRects exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return

        exclusionRects.clear()

        val stripWidth = DeviceUtils.dpToPx(20)
        val leftExclusionRect = Rect(0, 0, stripWidth, (height / 2))
        val rightExclusionRect = Rect((this.width - stripWidth), 0, this.width, (height / 2))

        exclusionRects.add(leftExclusionRect)
        exclusionRects.add(rightExclusionRect)
        setSystemGestureExclusionRects(exclusionRects)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateExclusionRects()
    }
}
