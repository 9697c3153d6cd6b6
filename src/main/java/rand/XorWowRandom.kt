/*
 * A xorshift generator with five state words plus an addend added to each output. Construction
 * discards the first 64 outputs.
 */
package rand

import java.io.Serializable

internal class XorWowRandom(
	private var xState: Int,
	private var yState: Int,
	private var zState: Int,
	private var wState: Int,
	private var vState: Int,
	private var addend: Int
) : Random2(), Serializable {

	init {
		require(xState or yState or zState or wState or vState != 0) { "Initial state must have at least one non-zero element." }
		repeat(64) { nextRawInt() }
	}

	constructor(seed1: Int, seed2: Int) :
		this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

	override fun nextBits(bitCount: Int) = takeUpperBits(nextRawInt(), bitCount)

	override fun nextRawInt(): Int {
		var t = xState
		val s = vState

		xState = yState
		yState = zState
		zState = wState
		wState = s

		t = t xor (t ushr 2)
		t = t xor (t shl 1)
		t = t xor s xor (s shl 4)
		vState = t

		addend += 362437

		return t + addend
	}

	private companion object
}
