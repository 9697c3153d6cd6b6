package timeline

/**
 * A labelled point on the radar's time line: its label, whether it is the marked point (the
 * live frame), its time (epoch milliseconds) and its place along the line, 0 to 1.
 */
class TimeLineValue(
    val label: String,
    val isDay: Boolean,
    val time: Long,
    val position: Float
) {
    override fun toString(): String = "TimeLineValue($label, $position)"
}
