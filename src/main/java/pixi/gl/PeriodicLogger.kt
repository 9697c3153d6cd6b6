/*
 * Counts dispose calls while stats and profiling are on and posts a bitmap summary log through the
 * Clock dispatcher.
 */
package pixi.gl

import app.bridge.BuildFlags
import core.Clock
import log.Log2
import perf.Profiler
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureManager

/**
 * Logs a bitmap summary every 200 calls while stats and profiling are enabled.
 */
class PeriodicLogger(renderer: MpPixiRenderer) : TextureManager(renderer) {
    public override fun onDispose() {
        if (BuildFlags.statsEnabled && Profiler.isEnabled()) {
            // The count starts at 0, so the first counted call logs, then the 201st.
            if (Companion.frameCounter % 200 == 0) {
                Clock.dispatcher().post {
                    Log2.log(
                        """
    BitmapManager...
    ${Profiler.bitmapSummary()}
    """.trimIndent())
                }
            }
            Companion.frameCounter++
        }
    }

    companion object {
        /**
         * Shared by all instances.
         */
        private var frameCounter = 0
    }
}
