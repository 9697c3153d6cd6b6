@file:JvmName("Threading")

package threading

import android.os.Looper

/**
 * Checks that the caller runs on the main thread, where views and view models live.
 */
fun checkThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: ${Thread.currentThread().name}" }
}
