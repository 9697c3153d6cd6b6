package layout2

import app.layout2.Control
import rs.lib.mp.pixi.ColorRect

/**
 * A flat progress bar: a track with a fill that grows from the left with the progress, in percent
 * from [getStartValue] to 100.
 */
class ProgressBar : Control() {
    private val track = ColorRect()
    private val fill = ColorRect()
    private var startValue = 0f
    private var progress = 0f

    init {
        track.name = "track"
        fill.name = "fill"
        addChild(track)
        addChild(fill)
    }

    fun setFillColor(color: Int) {
        fill.setColor(color)
    }

    fun setTrackColor(color: Int) {
        track.setColor(color)
    }

    fun getStartValue(): Float = startValue

    fun setStartValue(value: Float) {
        if (startValue == value) return
        startValue = value
        progress = progress.coerceAtLeast(startValue)
        invalidate()
    }

    fun getProgress(): Float = progress

    /**
     * [value] is in percent; values outside start..100 are clamped.
     */
    fun setProgress(value: Float) {
        val v = value.coerceIn(startValue, 100f)
        if (progress == v) return
        progress = v
        invalidate()
    }

    override fun doLayout() {
        val w = width
        val h = height
        track.setSize(w, h)
        val span = 100f - startValue
        val ratio = if (span <= 0f) 1f else (progress - startValue) / span
        fill.setSize(w * ratio, h)
    }
}
