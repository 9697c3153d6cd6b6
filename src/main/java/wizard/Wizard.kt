package wizard

import guide.Guide
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Runs its steps (guides) one after another through their controller; a skipped step ends the
 * wizard. [onFinish] fires once with the [Result].
 */
class Wizard(private val steps: List<Guide>) {
    val onFinish = Signal()
    private var index = -1
    private var finished = false

    private val stepListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val step = e as Guide
            step.event.remove(this)
            if (step.skipped) finish(Result.SKIPPED) else next()
        }
    }

    fun start() {
        next()
    }

    private fun next() {
        index++
        if (index >= steps.size) {
            finish(Result.DONE)
            return
        }
        val step = steps[index]
        step.event.add(stepListener)
        step.controller.startGuide(step)
    }

    private fun finish(code: Int) {
        if (finished) return
        finished = true
        onFinish.dispatch(Result(code))
    }

    class Result(private val code: Int) {
        fun code(): Int = code

        companion object {
            const val DONE = 1
            const val SKIPPED = 2
        }
    }
}
