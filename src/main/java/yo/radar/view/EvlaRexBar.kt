/*
 * Shows a horizontal row of square weather icons, with one ImageView child for each WeatherCell.
 * setEvlaRex stores the cell list, discards every existing child, builds new ones in list order
 * and requests a new layout. onLayout then places the children one after another from the start
 * edge. onMeasure always reports the spec width and cellHeight as the height. isPlaceholder stays
 * true while the list is empty or while the filler row from showPlaceholder is shown.
 */
package yo.radar.view

import collections.CollectionUtils

import weather.WeatherCell

import app.device.DimensionUtils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.bridge.BuildFlags

import yo.app.R

class EvlaRexBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Side length in pixels of each icon. It is read when children are created and when they are
     * laid out, so a change only shows fully after the next setEvlaRex and layout pass.
     */
    var cellHeight: Int = 48

    @JvmField
    var cellSpacing: Int = 0
    /**
     * Only showPlaceholder sets this, and every setEvlaRex clears it.
     */
    private var placeholder = false
    private var cells: List<WeatherCell> = CollectionUtils.emptyList()

    val isPlaceholder: Boolean
        get() = cells.isEmpty() || placeholder

    /**
     * Fills the bar with four copies of one icon; the flag is set after setEvlaRex because
     * that call clears it.
     */
    fun showPlaceholder() {
        val evlaRex = ArrayList<WeatherCell>()
        for (i in 1..4) {
            evlaRex.add(WeatherCell(R.drawable.weather_icons_color_large_01, false))
        }
        setEvlaRex(evlaRex)
        placeholder = true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The starting offset comes from a dimension resource, not from padding; only paddingTop
        // is used, for the top edge.
        val spacing = resources.getDimensionPixelSize(R.dimen.double_content_margin)
        val rtl = DimensionUtils.isRtl(this)
        // In RTL the cursor starts at the view's own width, so the first cell sits at the right
        // edge.
        var left = if (rtl) r - l else 0
        left += DimensionUtils.signed(DimensionUtils.isRtl(this), spacing)
        val top = paddingTop
        // Children are only created by setEvlaRex, so an empty cell list means there is
        // nothing to place.
        if (childCount == 0) return

        if (cells.isEmpty()) return
        // Half of cellSpacing becomes the left and right padding inside each child.
        val cellPadding = cellSpacing / 2
        val n = cells.size
        for (i in 0 until n) {
            val view = getChildAt(i)
            val currentLine = left + DimensionUtils.signed(DimensionUtils.isRtl(this), cellHeight, cellSpacing)
            // layout needs left <= right, so in RTL the new cursor value is the left edge and the
            // previous one is the right edge.
            val cellLeft = if (DimensionUtils.isRtl(this)) currentLine else left
            val cellRight = if (DimensionUtils.isRtl(this)) left else currentLine
            view.layout(cellLeft, top, cellRight, top + cellHeight)
            view.setPadding(cellPadding, view.paddingTop, cellPadding, view.paddingBottom)
            left = currentLine
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        for (cell in cells) {
            if (!cell.isBlank) {
                break
            }
        }
        setMeasuredDimension(width, cellHeight)
    }

    /**
     * An empty list removes all children and returns before the explicit invalidate and
     * requestLayout.
     */
    fun setEvlaRex(cells: List<WeatherCell>) {
        placeholder = false
        this.cells = cells
        removeAllViews()
        if (cells.isEmpty()) return
        for (i in cells.indices) {
            val view = ImageView(context)
            view.setColorFilter(-0x1)
            view.setLayoutParams(ViewGroup.LayoutParams(cellHeight, cellHeight))
            val cell = cells[i]
            // Blank cells still get an ImageView, just with no image, so every later cell keeps
            // its index and slot.
            if (!cell.isBlank) {
                view.setImageResource(cell.iconRes)
                view.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            // INVISIBLE keeps the child in the row, and onLayout still gives it its slot.
            view.setVisibility(if (cell.visible) View.VISIBLE else View.INVISIBLE)
            // The translucent highlight background only appears in debug builds.
            if (BuildFlags.debug && cell.highlighted) {
                view.setBackgroundColor(0x5500ff00)
            }
            addView(view)
        }
        invalidate()
        requestLayout()
    }
}
