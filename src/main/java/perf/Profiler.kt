package perf

import android.os.Debug

/**
 * Switch for the app's own profiling logs, and the figures they print.
 */
object Profiler {
    @JvmStatic
    var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    /**
     * Native heap (where bitmap pixels live) and Java heap in use, e.g. "native 12345 KB, java 6789 KB".
     */
    @JvmStatic
    fun bitmapSummary(): String {
        val runtime = Runtime.getRuntime()
        val javaKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024
        return "native ${Debug.getNativeHeapAllocatedSize() / 1024} KB, java $javaKb KB"
    }
}
