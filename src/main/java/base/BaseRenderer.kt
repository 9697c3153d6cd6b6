package base

import app.math.MathRandomFactory
import rand.Random2

/**
 * Chooses the random generator for the platform; subclasses pick another where the platform
 * offers a better one.
 */
open class BaseRenderer {
    open fun createRenderer(): Random2 = MathRandomFactory.create()
}
