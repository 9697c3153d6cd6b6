package time

/**
 * The time ranges that one weather cell overlaps, in time line order.
 */
class TimeRangeGroup {
    private val ranges = ArrayList<TimeRange>()

    fun add(range: TimeRange) {
        ranges.add(range)
    }

    /** The time at a position (0..1), read from the first range that holds it; -1 when none does. */
    fun timeAt(position: Float): Long {
        for (range in ranges) {
            val time = range.timeAt(position)
            if (time != -1L) return time
        }
        return -1L
    }
}
