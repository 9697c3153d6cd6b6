/*
 * Completion is one delayed callback on the task's own controller.
 */
package rs.lib.mp.task

import app.bridge.Callback2

/**
 * Finishes with success waitMs after its start.
 */
class WaitTask(private val waitMs: Long) : Task2() {
    private val finishWait = Callback2 { done() }

    override fun doStart() {
        // Start throws when no controller was registered or set for this task.
        checkNotNull(threadController).scheduleDelayed(finishWait, waitMs)
    }

    override fun doCancel() {
        threadController?.cancel(finishWait)
    }
}
