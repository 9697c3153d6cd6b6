/*
 * Wraps an ad outcome code; isSuccess is true only for REWARDED and REWARDED_CLOSED, so CLOSED,
 * NO_AD and CANCEL count as failures.
 */
package ads

class AdResult(val code: Int) {
    val isSuccess: Boolean
        get() = code == REWARDED || code == REWARDED_CLOSED

    companion object {
        const val REWARDED: Int = 1
        const val CLOSED: Int = 2
        const val REWARDED_CLOSED: Int = 3
        const val NO_AD: Int = 4
        const val CANCEL = 6
    }
}
