package lightning

/**
 * A signal of one lightning bolt of a thunderstorm: its start, flash, progress or finish.
 */
class ThunderboltEvent(val info: Info) {
    /**
     * One bolt: its id and where it strikes across the sky, from -1 (left edge) to 1 (right edge).
     */
    class Info(val uin: String, val position: Float) {
        override fun toString(): String = "bolt $uin at $position"
    }
}
