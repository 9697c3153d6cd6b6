package text

import java.util.Locale

object TextFormat {
    /**
     * Fills a printf-style pattern (%s, %d, %b...). Locale.US keeps digits and separators the same
     * on every device.
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        return String.format(Locale.US, pattern, *args)
    }
}
