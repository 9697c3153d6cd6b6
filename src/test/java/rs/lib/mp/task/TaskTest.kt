/*
 * Tests the lifecycle of Task2 and of TaskBase parents. ManualTask appends each hook to a shared
 * log, so the order of the start, cancel and finish hooks, the finish callback and the finish
 * signal can be compared as one list. A parent runs children added with "successive" one after
 * another and the others at once. It succeeds when all have finished, and it fails on the first
 * error from a child that may not fail.
 */
package rs.lib.mp.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

class TaskTest {
    /** A task that finishes only when the test says so. */
    private class ManualTask(val log: MutableList<String>, val id: String) : Task2() {
        override fun doStart() {
            log.add("start $id")
        }

        override fun doCancel() {
            log.add("cancel $id")
        }

        override fun doFinish(e: TaskEvent) {
            log.add("doFinish $id")
        }
    }

    @Test
    fun finishRunsHooksOnceInOrder() {
        val log = ArrayList<String>()
        val task = ManualTask(log, "t")
        task.onFinishCallback = Task2.FinishCallback { log.add("callback ${it.task === task}") }
        task.onFinishSignal.add(EventListener { log.add("signal") })
        task.start()
        // The second done and the later cancel reach a task that has already finished; the log
        // shows they run no further hooks.
        task.done()
        task.done()
        task.cancel()

        // doFinish runs before the finish callback, and the callback runs before the signal
        // listeners.
        assertEquals(listOf("start t", "doFinish t", "callback true", "signal"), log)
        assertTrue(task.isSuccess)
        assertFalse(task.isCancelled)
    }

    @Test
    fun cancelAndErrorAreNotSuccess() {
        val log = ArrayList<String>()
        val cancelled = ManualTask(log, "c")
        cancelled.start()
        cancelled.cancel()
        // cancel runs doCancel and then the finish path, so a cancelled task is finished but is
        // not a success.
        assertEquals(listOf("start c", "cancel c", "doFinish c"), log)
        assertTrue(cancelled.isFinished && cancelled.isCancelled && !cancelled.isSuccess)

        val failed = ManualTask(log, "f")
        val error = RsError("loadError", "Error")
        failed.start()
        failed.errorFinish(error)
        assertTrue(failed.isFinished && !failed.isSuccess)
        // errorFinish keeps the very error object it was given.
        assertSame(error, failed.error)
    }

    @Test
    fun childrenRunInOrderAndErrorsReachTheParent() {
        val log = ArrayList<String>()
        val a = ManualTask(log, "a")
        val b = ManualTask(log, "b")
        val c = ManualTask(log, "c")
        val parent = object : TaskBase() {
            override fun doInit() {
                add(a, false, "successive")
                add(b, false, "successive")
                add(c)
            }
        }
        parent.start()
        // a has started but b waits behind it; c, added without "successive", starts at once.
        assertEquals(listOf("start a", "start c"), log)
        a.done()
        // b starts only once a is done, and the parent stays open until c also finishes.
        assertTrue(b.isRunning)
        b.done()
        assertFalse(parent.isFinished)
        c.done()
        assertTrue(parent.isSuccess)

        // an error of a child added with canFail is ignored; any other fails the parent and
        // cancels the children still running
        log.clear()
        val x = ManualTask(log, "x")
        val y = ManualTask(log, "y")
        val z = ManualTask(log, "z")
        val parent2 = TaskBase()
        parent2.add(x, true)
        parent2.add(y)
        parent2.add(z)
        parent2.start()
        x.errorFinish(RsError("error", "x"))
        assertFalse(parent2.isFinished)
        val error = RsError("error", "y")
        y.errorFinish(error)
        // y's error fails parent2, cancels z, which was still running, and becomes the parent's
        // error. The children list keeps all three in the order they were added.
        assertTrue(z.isCancelled)
        assertSame(error, parent2.error)
        assertEquals(listOf(x, y, z), parent2.children)
    }
}
