/*
 * Abstract generator whose subclasses supply only nextBits and nextRawInt; doubles, floats and
 * bounded ints and longs are all derived from those two. The companion is itself a Random2 that
 * forwards every call to one shared default from MathRandomFactory.
 */
package rand

import app.math.MathRandomFactory
import java.io.Serializable

abstract class Random2 {

	abstract fun nextBits(bitCount: Int): Int

	abstract fun nextRawInt(): Int

	open fun nextDouble(): Double {
		return doubleFromBits(nextBits(26), nextBits(27))
	}

	open fun nextFloat(): Float {
		return nextBits(24) / (1 shl 24).toFloat()
	}

	open fun nextInt(until: Int): Int = nextInt(0, until)

	open fun nextInt(from: Int, until: Int): Int {
		checkRangeBounds(from, until)
		val n = until - from

		// A span that overflows to exactly MIN_VALUE means 2^31 values and counts as a power of
		// two. For example, from -1 until Int.MAX_VALUE draws 31 bits, giving -1 up to 2^31-2.
		if (n > 0 || n == Int.MIN_VALUE) {
			// For a power-of-two span the low bits are used directly: 10 until 18 gives n=8, so
			// three bits map to 10..17.
			return if (n and -n == n) {
				val bitCount = log2(n)
				nextBits(bitCount) + from
			} else {
				var v: Int
				// A draw in the final incomplete block of n is rejected; this is detected when
				// bits - v + (n - 1) overflows negative, and it keeps every residue equally
				// likely.
				do {
					val bits = nextRawInt() ushr 1
					v = bits % n
				} while (bits - v + (n - 1) < 0)

				v + from
			}
		} else {
			// Other overflowed spans are sampled by drawing raw ints until one lands in range.
			while (true) {
				val rnd = nextRawInt()
				if (rnd in from until until) {
					return rnd
				}
			}
		}
	}

	open fun nextLong(): Long {
		return (nextRawInt().toLong() shl 32) + nextRawInt()
	}

	open fun nextLong(until: Long): Long = nextLong(0, until)

	open fun nextLong(from: Long, until: Long): Long {
		checkRangeBoundsLong(from, until)
		val n = until - from

		if (n > 0) {
			val res = if (n and -n == n) {
				val nLow = n.toInt()
				val nHigh = (n ushr 32).toInt()

				// A span of n=2^32 has a zero low word and a high word of 1, so one full unsigned
				// int is used. A span of n=2^40 takes 8 shifted high bits plus a full low word.
				if (nLow != 0) {
					val bitCount = log2(nLow)
					nextBits(bitCount).toLong() and 0xFFFFFFFFL
				} else if (nHigh == 1) {
					nextRawInt().toLong() and 0xFFFFFFFFL
				} else {
					val bitCount = log2(nHigh)
					(nextBits(bitCount).toLong() shl 32) + (nextRawInt().toLong() and 0xFFFFFFFFL)
				}
			} else {
				var v: Long
				do {
					val bits = nextLong() ushr 1
					v = bits % n
				} while (bits - v + (n - 1) < 0)

				v
			}

			return from + res
		} else {
			while (true) {
				val rnd = nextLong()
				if (rnd in from until until) {
					return rnd
				}
			}
		}
	}

	companion object : Random2(), Serializable {
		@JvmField
		val defaultImpl: Random2 = MathRandomFactory.create()

		val Default: Random2
			get() = defaultImpl

		override fun nextBits(bitCount: Int) = Default.nextBits(bitCount)

		override fun nextDouble() = Default.nextDouble()

		override fun nextFloat() = Default.nextFloat()

		override fun nextRawInt() = Default.nextRawInt()

		override fun nextInt(until: Int) = Default.nextInt(until)

		override fun nextInt(from: Int, until: Int) = Default.nextInt(from, until)

		override fun nextLong() = Default.nextLong()

		override fun nextLong(until: Long) = Default.nextLong(until)
		override fun nextLong(from: Long, until: Long) = Default.nextLong(from, until)

	}
}
