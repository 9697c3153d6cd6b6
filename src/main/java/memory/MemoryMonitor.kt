package memory

/**
 * The Java heap of the process, in bytes, as the runtime reports it.
 */
object MemoryMonitor {
    fun totalMemory(): Long = Runtime.getRuntime().totalMemory()

    fun freeMemory(): Long = Runtime.getRuntime().freeMemory()

    fun maxMemory(): Long = Runtime.getRuntime().maxMemory()

    /**
     * Asks the runtime to collect garbage, so the figures above show the memory still in use.
     */
    fun trim() {
        Runtime.getRuntime().gc()
    }
}
