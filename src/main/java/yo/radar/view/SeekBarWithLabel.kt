package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import timeline.TimeLineValue
import kotlin.math.roundToInt

/**
 * The radar time line's seek bar: a [SeekBar] whose steps are the time line's values. It converts
 * between pixels on the bar's axis, progress steps, positions (0..1) and times, and tells an
 * outside listener about the bar's changes.
 */
class SeekBarWithLabel
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        FrameLayout(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener {

    val seekBar: SeekBar = SeekBar(context)
    private var values: List<TimeLineValue> = emptyList()
    private var extListener: SeekBar.OnSeekBarChangeListener? = null

    /** True while the user drags the thumb. */
    var isTracking = false
        private set

    var progress: Int
        get() = seekBar.progress
        set(value) {
            seekBar.progress = value
        }

    var max: Int
        get() = seekBar.max
        set(value) {
            seekBar.max = value
        }

    /** Pixel where the bar's axis starts, from this view's left edge. */
    val axisStart: Int
        get() = seekBar.left + seekBar.paddingLeft

    /** Pixel length of the bar's axis (the thumb's travel). */
    val axisWidth: Int
        get() = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight

    /** The label of the value that the bar points at. */
    val labelForProgress: String
        get() = values.getOrNull(progress)?.label ?: ""

    init {
        addView(seekBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(this)
    }

    fun setExtSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        extListener = listener
    }

    fun setValues(values: List<TimeLineValue>) {
        this.values = values
        if (values.isNotEmpty()) {
            seekBar.max = values.size - 1
        }
    }

    /** Ends a drag that the bar still tracks, so that the next touch starts afresh. */
    fun reset() {
        isTracking = false
    }

    /** Drops the values and moves the thumb to the start. */
    fun clear() {
        values = emptyList()
        isTracking = false
        seekBar.progress = 0
    }

    /** The progress step nearest to a pixel distance from the axis start. */
    fun pixelToProgress(pixel: Int): Int {
        val width = axisWidth
        if (width <= 0) return 0
        val step = (pixel.toFloat() / width * seekBar.max).roundToInt()
        return step.coerceIn(0, seekBar.max)
    }

    /** The time at a position (0..1) along the axis, interpolated between the values around it. */
    fun positionToTime(position: Float): Long {
        if (values.isEmpty()) return 0L
        var prev = values[0]
        for (value in values) {
            if (value.position >= position) {
                if (value.position == prev.position) return value.time
                val fraction = (position - prev.position) / (value.position - prev.position)
                return prev.time + ((value.time - prev.time) * fraction).toLong()
            }
            prev = value
        }
        return values[values.size - 1].time
    }

    /** The position (0..1) of a time, interpolated between the values around it. */
    fun timeToPosition(time: Long): Float {
        if (values.isEmpty()) return 0f
        var prev = values[0]
        if (time <= prev.time) return prev.position
        for (value in values) {
            if (value.time >= time) {
                if (value.time == prev.time) return value.position
                val fraction = (time - prev.time).toFloat() / (value.time - prev.time)
                return prev.position + (value.position - prev.position) * fraction
            }
            prev = value
        }
        return values[values.size - 1].position
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        extListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isTracking = true
        extListener?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isTracking = false
        extListener?.onStopTrackingTouch(seekBar)
    }
}
