/*
 * Checks the threading helpers. An AsyncTask does its work on a worker HandlerThread and finishes
 * on the thread that started it. A TimeoutTask ends its wait after a delay if the awaited task has
 * not finished. A Validator folds several invalidations into one run. The main looper is paused
 * under Robolectric, so each test advances it with shadowOf idle or idleFor; the worker thread
 * runs for real and is quit after each test.
 */
package rs.lib.mp.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import rs.lib.mp.thread.Validator
import app.bridge.Callback2
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskThreadTest {
    private lateinit var worker: HandlerThread
    private lateinit var workerController: ThreadController

    @Before
    fun setUp() {
        val main = ThreadController(Handler(Looper.getMainLooper()))
        ThreadRegistry.register(main, Thread.currentThread())
        // A real thread with its own looper: work posted to workerController runs there, not on
        // the paused main looper.
        worker = HandlerThread("worker").apply { start() }
        workerController = ThreadController(Handler(worker.looper))
    }

    @After
    fun tearDown() {
        worker.quit()
    }

    /**
     * Polls for up to 5 s and runs the main looper each round, so that a finish posted back from
     * the worker is delivered. On timeout it returns without failing and leaves the asserts to
     * report the problem.
     */
    private fun waitFinish(task: Task2) {
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private inner class RunTask(val failure: RsError?) : AsyncTask(workerController) {
        var runThread: Thread? = null
        var finishThread: Thread? = null

        override fun doRun() {
            runThread = Thread.currentThread()
            // Even when errorFinish is called from doRun on the worker, doFinish still runs on the
            // test thread, as the second half of the test checks.
            if (failure != null) errorFinish(failure)
        }

        override fun doFinish(e: TaskEvent) {
            finishThread = Thread.currentThread()
        }
    }

    @Test
    fun asyncTaskRunsOnWorkerAndFinishesOnItsOwnThread() {
        val ok = RunTask(null)
        ok.start()
        waitFinish(ok)
        assertSame(worker, ok.runThread)
        assertSame(Thread.currentThread(), ok.finishThread)
        assertTrue(ok.isSuccess)

        val error = RsError("loadError", "Error")
        val failed = RunTask(error)
        failed.start()
        waitFinish(failed)
        assertSame(Thread.currentThread(), failed.finishThread)
        assertSame(error, failed.error)
    }

    @Test
    fun timeoutTaskStopsWaiting() {
        // A plain Task2 that nothing finishes, so only the timeout can end the wait.
        val slow = Task2()
        val wait = TimeoutTask(1000, slow)
        wait.start()
        assertTrue(slow.isRunning)
        // At 999 ms the wait is still open. The next millisecond fires the timeout, which counts
        // as success and leaves the awaited task unfinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(wait.isFinished)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(wait.timedOut && wait.isSuccess && !slow.isFinished)

        val failing = Task2()
        val wait2 = TimeoutTask(1000, failing)
        wait2.start()
        val error = RsError("error", "Error")
        // A failure before the timeout becomes the wait's error, and the timer firing 2 s later
        // does not set timedOut.
        failing.errorFinish(error)
        assertFalse(wait2.timedOut)
        assertSame(error, wait2.error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(false, wait2.timedOut)
    }

    @Test
    fun validatorRunsOnceForManyInvalidations() {
        var runs = 0
        val validator = Validator(Callback2 { runs++ }, "test")
        validator.invalidate()
        validator.invalidate()
        // Two invalidations before the looper runs lead to a single callback.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)

        validator.invalidate()
        // Invalidate, then validate, then idle adds exactly one more run, for a total of 2.
        validator.validate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, runs)

        // Once disposed, the validator runs nothing on a new invalidation.
        validator.dispose()
        validator.invalidate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, runs)
    }
}
