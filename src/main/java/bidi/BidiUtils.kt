package bidi

/**
 * Bidirectional text helpers for laying out mixed-direction lines.
 */
object BidiUtils {
    /**
     * Whether the character has no strong direction of its own (spaces, punctuation, number
     * separators), so in right-to-left text it follows the direction of the run around it.
     */
    @JvmStatic
    fun isRtl(c: Char): Boolean {
        return when (Character.getDirectionality(c)) {
            Character.DIRECTIONALITY_WHITESPACE,
            Character.DIRECTIONALITY_OTHER_NEUTRALS,
            Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR,
            Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR,
            Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR,
            Character.DIRECTIONALITY_SEGMENT_SEPARATOR -> true
            else -> false
        }
    }
}
