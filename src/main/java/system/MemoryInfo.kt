package system

import android.os.Debug

/**
 * Memory the process holds outside the Java heap.
 */
class MemoryInfo {
    /**
     * Bytes allocated in the native heap.
     */
    val allocatedBytes: Long
        get() = Debug.getNativeHeapAllocatedSize()

    companion object {
        @JvmField
        val instance = MemoryInfo()

        fun nativeMemory(): Long = instance.allocatedBytes
    }
}
