/*
 * Attaches suppressed to cause through one static call usable from Java.
 */
package errors

object Throwables {
    @JvmStatic
    fun addSuppressed(cause: Throwable, suppressed: Throwable) {
        cause.addSuppressed(suppressed)
    }
}
