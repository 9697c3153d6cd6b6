package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import rand.RandomSource

/**
 * A Random2 drawing from the calling thread's ThreadLocalRandom.
 */
class ThreadLocalRandomSource : RandomSource() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}
