package rs.lib.mp.pixi

import rs.lib.mp.color.ColorTransform

/**
 * A scratch colour transform, one per thread, for computing a transform within one call.
 */
class SharedColorTransform private constructor() {
    val values: FloatArray = ColorTransform.create()

    companion object {
        private val shared = ThreadLocal.withInitial { SharedColorTransform() }

        /**
         * The calling thread's instance, reset to identity.
         */
        @JvmStatic
        fun obtain(): SharedColorTransform {
            val ct = shared.get()
            ColorTransform.create().copyInto(ct.values)
            return ct
        }
    }
}
