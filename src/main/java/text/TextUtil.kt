package text

/**
 * Null-safe text comparisons, under the names the callers use.
 */
object TextUtil {
    /**
     * True when the two texts are equal; two nulls match.
     */
    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun equal(a: String?, b: String?): Boolean = areEqual(a, b)

    @JvmStatic
    fun matches(text: String?, value: String?): Boolean = areEqual(text, value)
}
