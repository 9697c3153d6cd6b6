package time

import app.radar.RadarFrame

/**
 * The span between two neighbouring radar frames, placed on the time line's 0..1 axis from start
 * to end.
 */
class TimeRange {
    var from: RadarFrame? = null
    var to: RadarFrame? = null
    var start = 0f
    var end = 0f

    /** True when this range and [cellStart]..[cellEnd] share more than a point. */
    fun overlaps(cellStart: Float, cellEnd: Float): Boolean = start < cellEnd && cellStart < end

    /**
     * The time at a position inside this range, interpolated between the frames' times; -1 when
     * the position lies outside or a frame is missing.
     */
    fun timeAt(position: Float): Long {
        val fromFrame = from ?: return -1L
        val toFrame = to ?: return -1L
        if (position < start || position > end) return -1L
        if (end == start) return fromFrame.getTimestamp()
        val fraction = (position - start) / (end - start)
        return fromFrame.getTimestamp() + ((toFrame.getTimestamp() - fromFrame.getTimestamp()) * fraction).toLong()
    }

    override fun toString(): String = "TimeRange($start..$end)"
}
