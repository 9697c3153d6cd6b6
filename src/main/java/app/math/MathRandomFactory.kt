/*
 * Creates a new PlatformRandom, typed as Random2, on every call.
 */
package app.math

import rand.PlatformRandom
import rand.Random2

object MathRandomFactory {
    fun create(): Random2 = PlatformRandom()
}
