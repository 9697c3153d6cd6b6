package interval

/**
 * A length of time in milliseconds, read in whole units (truncated toward zero).
 */
class TimeInterval private constructor(private val millis: Long) {
    fun millis(): Long = millis

    fun seconds(): Long = millis / 1000L

    fun minutes(): Long = millis / 60_000L

    fun hours(): Long = millis / 3_600_000L

    companion object {
        @JvmStatic
        fun of(millis: Long): TimeInterval = TimeInterval(millis)
    }
}
