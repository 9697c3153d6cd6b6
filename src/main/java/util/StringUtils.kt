package util

/**
 * String helpers.
 */
object StringUtils {
    /** The parts' texts joined with nothing between them; null parts read "null". */
    @JvmStatic
    fun concat(vararg parts: Any?): String {
        val sb = StringBuilder()
        for (part in parts) {
            sb.append(part)
        }
        return sb.toString()
    }
}
