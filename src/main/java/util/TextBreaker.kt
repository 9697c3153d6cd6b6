package util

/**
 * Line-breaking rules for text without spaces: Chinese, Japanese and Korean text may break
 * between any two characters.
 */
object TextBreaker {
    /**
     * A flag as the text that analytics properties take: "true" or "false".
     */
    @JvmStatic
    fun format(value: Boolean): String = value.toString()

    /**
     * A weather icon index as the two-digit suffix of its drawable name: 7 gives "07".
     */
    @JvmStatic
    fun iconIdToString(iconId: Int): String = if (iconId in 0..9) "0$iconId" else iconId.toString()

    /**
     * A number as the two-digit suffix of a sound or frame name: 3 gives "03", 12 gives "12".
     */
    @JvmStatic
    fun formatNumber(n: Int): String = if (n in 0..9) "0$n" else n.toString()

    /**
     * A frame or sound index as its two-digit name suffix, as [formatNumber].
     */
    @JvmStatic
    fun formatIndex(i: Int): String = formatNumber(i)

    @JvmStatic
    fun canBreakAnywhere(ch: Char): Boolean {
        return when (Character.UnicodeBlock.of(ch)) {
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
            Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
            Character.UnicodeBlock.HIRAGANA,
            Character.UnicodeBlock.KATAKANA,
            Character.UnicodeBlock.HANGUL_SYLLABLES,
            Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS -> true
            else -> false
        }
    }

    fun isAsianText(text: String): Boolean = text.any { canBreakAnywhere(it) }

    /**
     * One spelling for one address, so that the same download is counted once.
     */
    @JvmStatic
    fun normalizeUrl(url: String): String {
        return try {
            java.net.URI(url.trim()).normalize().toString()
        } catch (e: java.net.URISyntaxException) {
            url.trim()
        }
    }

    /**
     * Size in binary units with one decimal, e.g. 1536 gives "1.5 KB"; below 1 KB in bytes.
     */
    @JvmStatic
    fun byteCountToString(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(java.util.Locale.US, "%.1f %cB", value, UNITS[unit])
    }

    private const val UNITS = "KMGTPE"

    /** Checks of a field's text, for the search screens. */
    @JvmField
    val helper = TextHelper

    object TextHelper {
        /** Null or no characters. */
        fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()
    }
}
