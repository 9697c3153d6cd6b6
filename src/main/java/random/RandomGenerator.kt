/*
 * Seeded generator of floats in [0, 1). Its state is repeatedly multiplied by 16807 and reduced
 * modulo 2147483647, and each output is the state divided by 2147483647. The same seed gives the
 * same sequence.
 */
package random

import log.Log2
import kotlin.math.floor
import kotlin.random.Random

class RandomGenerator (randomSeed: Float) {
    private var seed = 0f

    init {
        setSeed(randomSeed)
    }

    private fun nextState(): Float {
        // The product is taken in double and then stored as float, so the state keeps float
        // precision between steps.
        this.seed = (this.seed * 16807.0 % 2.147483647E9).toFloat()
        return this.seed
    }

    fun nextFloat(): Float {
        return this.nextState() / 2.147483647E9f
    }

    fun nextValue(): Float {
        return nextFloat()
    }

    fun setIntSeed(seed: Float) {
        val n = seed
        var seed = n
        if (n < 0.0 || n > 2.147483647E9f) {
            Log2.i( "RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + seed + ", seed is assigned random value")
            seed = Random.nextFloat()
        }
        // Adding 1 keeps the state above zero; a state of zero would stay zero forever. For
        // example, seed 0 gives state 1, then 16807, so the first nextFloat is about 7.8e-6.
        this.seed = seed + 1.0f
    }

    fun setSeed(seed: Float) {
        var seed = seed
        if (seed.isNaN()) {
            seed = Random.nextFloat()
        }
        // A NaN or out-of-range seed is replaced with a random one, so the sequence is then no
        // longer reproducible.
        if (seed < 0.0 || seed >= 1.0) {
            Log2.i("RandomGenerator.setSeed(). Unexpected seed value. seed=" + seed + ", seed instanceof assigned random value")
            seed = Random.nextFloat()
        }
        setIntSeed(floor((2.147483647E9f * seed).toDouble()).toInt().toFloat())
    }

    companion object
}
