/*
 * Shared helpers for the generators: seeding, range checks and bit extraction.
 */
package rand

fun seededRandom(seed: Long): Random2 {
	// The 64-bit seed is split into its low and high 32-bit halves.
	return XorWowRandom(seed.toInt(), (seed shr 32).toInt())
}

fun boundsErrorMessage(from: Any, until: Any) =
	"Random range is empty: [$from, $until)."


internal fun checkRangeBounds(from: Int, until: Int) {
	if (until <= from) {
		throw IllegalArgumentException(boundsErrorMessage(from, until))
	}
}

internal fun checkRangeBoundsLong(from: Long, until: Long) {
	if (until <= from) {
		throw IllegalArgumentException(boundsErrorMessage(from, until))
	}
}

/**
 * Gives the floor of log2 for positive values: 8 gives 32-1-28 = 3.
 */
internal fun log2(value: Int): Int = Integer.SIZE - 1 - Integer.numberOfLeadingZeros(value)

fun takeUpperBits(value: Int, bitCount: Int): Int =
	(value ushr (32 - bitCount)) and (-bitCount shr 31)

/**
 * Joins 26 high and 27 low bits into a 53-bit fraction in [0, 1).
 */
internal fun doubleFromBits(hi26: Int, low27: Int): Double =
	((hi26.toLong() shl 27) + low27) / (1L shl 53).toDouble()
