/*
 * Runs queued scripts one after another, each after its optional delay. doStart takes the first
 * item, and each normal finish of the current script starts the next one; an empty queue finishes
 * this script. A delayed item waits on a single DelayTimer that is created once and reused, and
 * its signal starts the current script. A cancelled child cancels the whole serial script, and
 * cancelling the serial script cancels its current child. Items are removed as they run, so the
 * queue size shows only what is still waiting.
 */
package rs.lib.mp.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

class SerialScript : Script() {

    private val queue = ArrayList<QueueItem>()

    private var currentScript: Script? = null
    private var timer: DelayTimer? = null
    private val scriptFinishListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val event = e as ScriptEvent
            // A cancelled child stops the sequence and cancels this script instead of moving on to
            // the next item.
            if (event.script.isCancelled) {
                currentScript?.onFinishSignal?.remove(this)
                currentScript = null
                cancel()
                return
            }
            if (!isRunning) return
            playNextItem()
        }
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            checkNotNull(timer).signal.remove(this)
            startCurrentScript()
        }
    }

    override fun doCancel() {
        // The listener is detached before the child is cancelled, so the child's finish event does
        // not come back through scriptFinishListener.
        val currentScript = this.currentScript ?: return
        currentScript.onFinishSignal.remove(this.scriptFinishListener)
        this.currentScript = null
        currentScript.cancel()
    }

    override fun doFinish() {
        timer?.let {
            it.stop()
            it.signal.remove(this.timerListener)
            timer = null
        }
    }

    override fun doPlay(play: Boolean) {
        timer?.setPlay(play)
        currentScript?.setPlay(play)
    }

    override fun doStart() {
        playNextItem()
    }

    private fun startCurrentScript() {
        val script = checkNotNull(currentScript)
        script.setPlay(isPlay())
        script.onFinishSignal.add(scriptFinishListener)
        script.start()
    }

    private fun playNextItem() {
        if (queue.size == 0) {
            finish()
            return
        }
        val item = queue.removeAt(0)
        currentScript = item.getScript()
        val delay = item.getDelay()
        // A delay of 0 starts the script at once; otherwise the shared timer is set to the item's
        // delay, reset and started.
        if (delay == 0L) {
            startCurrentScript()
        } else {
            val delayTimer = timer ?: run {
                val newTimer = DelayTimer(1000, 1)
                timer = newTimer
                newTimer
            }
            delayTimer.signal.add(timerListener)
            delayTimer.setDelay(delay)
            delayTimer.reset()
            delayTimer.start()
        }
    }

    fun addScript(script: Script?, delay: Long = 0) {
        queue.add(QueueItem(script, delay))
    }

    fun getQueueSize() = queue.size

    private class QueueItem(private var script: Script?, private var delay: Long) {
        fun getScript(): Script? {
            return script
        }

        fun getDelay(): Long {
            return delay
        }
    }
}
