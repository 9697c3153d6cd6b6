package app.landscape.cloud

import app.bridge.FloatRange

/**
 * The depths (pseudo z) that the sky's clouds take, from near to far.
 */
object CloudZRange {
    fun create(): FloatRange = FloatRange(1000f, 20000f)
}
