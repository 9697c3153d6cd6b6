/*
 * Exposes as its Random whatever RandomThreadLocal returns on each read.
 */
package rand

import java.util.Random

internal class PlatformRandom : RandomSource() {

    private val threadLocal = RandomThreadLocal()

    override val random: Random
        get() = threadLocal.get()
}
