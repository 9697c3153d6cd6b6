package rs.lib.mp.pixi

/**
 * Switches for the texture and renderer logs.
 */
object PixiDebug {
    /**
     * Logs texture registration, release and reloads.
     */
    const val LOG_FLAG = false
}
