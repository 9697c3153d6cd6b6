package rand

import java.util.Random

/**
 * A Random2 that draws its bits from a java.util.Random.
 */
abstract class RandomSource : Random2() {

    abstract val random: Random

    override fun nextBits(bitCount: Int): Int = takeUpperBits(random.nextInt(), bitCount)

    override fun nextRawInt(): Int = random.nextInt()
}
