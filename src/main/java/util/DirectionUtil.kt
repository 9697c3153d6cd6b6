package util

/**
 * Actor directions: 1 left (x falls), 2 right (x grows), 3 away (z grows), 4 toward the viewer
 * (z falls).
 */
object DirectionUtil {
    /**
     * +1 for directions 2 and 3, where the coordinate grows, and -1 otherwise.
     */
    @JvmStatic
    fun sign(direction: Int): Int {
        return if (direction == 2 || direction == 3) 1 else -1
    }

    /**
     * The opposite direction on the same axis: 1 and 2 swap, 3 and 4 swap.
     */
    @JvmStatic
    fun flip(direction: Int): Int {
        return when (direction) {
            1 -> 2
            2 -> 1
            3 -> 4
            4 -> 3
            else -> direction
        }
    }
}
