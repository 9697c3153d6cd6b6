/*
 * Decides when to spawn the next street unit: whenever fewer units exist than expected, it runs a
 * one-shot DurationScript on the shared ticker and dispatches onSpawn when that script finishes
 * without being cancelled. The setters record changes and mark the timing invalid.
 * setExpectedUnitCount, setUnitCount and schedule() then re-run validate(), which restarts the
 * timer. A spawn does not re-arm the timer by itself, so the owner must call schedule() or update
 * the counts after each onSpawn for spawning to continue.
 */
package yo.lib.gl.town.street

import timing.Ticker
import random.MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script

class UnitSpawnController(private val ticker: Ticker) {
    private var delayScript: DurationScript? = null
    /**
     * Finish handler of the delay script; a cancelled script still finishes, so the isCancelled
     * check keeps cancel() and restarts from causing a spawn.
     */
    private val onDelay = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e = e as Script.ScriptEvent?
            val delayScript = (e as Script.ScriptEvent).script as DurationScript
            if (delayScript.isCancelled) return
            onSpawn.dispatch(null)
        }
    }
    @JvmField
    var onSpawn = Signal<Any>()
    @JvmField
    var fixedDelay: Long = -1
    private var averageUnitLife: Float = 1000.0f
    private var unitCount = 0
    private var expectedUnitCount = 0
    private var isInvalid = false

    /**
     * Returns early only while a timer is running and nothing changed. Otherwise it creates the
     * script on first use (or after dispose), cancels any running delay and starts a new one.
     */
    private fun validate() {
        if (!isInvalid && delayScript?.isRunning == true) return
        isInvalid = false
        var delayScript = this.delayScript
        if (delayScript == null) {
            delayScript = DurationScript(1000)
            delayScript.setTicker(ticker)
            delayScript.onFinishSignal.add(onDelay)
            this.delayScript = delayScript
        }
        if (delayScript.isRunning) delayScript.cancel()
        val play = unitCount < expectedUnitCount
        delayScript.setPlay(play)
        if (!play) return
        // Random delay around the average interval between spawns
        val delayBase = averageUnitLife / expectedUnitCount
        // Example: averageUnitLife 1000 and expectedUnitCount 4 give delayBase 250, so the delay
        // is drawn between 125 and 375.
        val delay = MathUtil.randomBetween(delayBase * 0.5f, delayBase * (1 + 0.50f)).toLong()
        delayScript.setDuration(if (fixedDelay != -1L) fixedDelay else delay)
        delayScript.start()
    }

    /**
     * Stops the pending delay but keeps the script, so a later schedule() can restart it.
     */
    fun cancel() {
        if (delayScript?.isRunning == true) {
            delayScript?.cancel()
        }
    }

    fun dispose() {
        delayScript?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        delayScript = null
    }

    fun schedule() {
        validate()
    }

    /**
     * Only marks the timing invalid; the new value takes effect on the next schedule() or count
     * change.
     */
    fun setAverageUnitLife(value: Float) {
        if (averageUnitLife == value) return
        averageUnitLife = value
        isInvalid = true
    }

    fun setExpectedUnitCount(value: Int) {
        if (expectedUnitCount == value) return
        expectedUnitCount = value
        isInvalid = true
        validate()
    }

    fun setUnitCount(value: Int) {
        if (unitCount == value) return
        unitCount = value
        isInvalid = true
        validate()
    }
}
