package rand

import java.util.Random

/**
 * Gives each thread its own java.util.Random.
 */
internal class RandomThreadLocal : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
