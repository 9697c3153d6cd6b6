package functions

/**
 * The result of a handler that gives back nothing of use: handlers written as functions return
 * [INSTANCE] or null.
 */
class VoidResult private constructor() {
    companion object {
        @JvmField
        val INSTANCE = VoidResult()
    }
}
