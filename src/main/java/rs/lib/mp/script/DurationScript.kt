/*
 * Script that finishes once its summed tick deltas reach duration; with 1000, ticks of 400 and 700
 * finish it at 1100.
 */
package rs.lib.mp.script

class DurationScript(private var duration: Long = 1000) : Script() {
    private var elapsed: Long = 0

    fun setDuration(value: Long) {
        duration = value
    }

    override fun doStart() {
        elapsed = 0
    }

    override fun doTick(t: Long) {
        elapsed += t
        if (elapsed >= duration) {
            finish()
        }
    }
}
