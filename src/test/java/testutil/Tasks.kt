package testutil

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

/**
 * Starts the task and runs the main looper until the task finishes (30 s at most: a landscape's
 * first open takes seconds on a busy machine).
 */
fun runToFinish(task: Task2) {
    task.start()
    val deadline = System.currentTimeMillis() + 30000
    while (!task.isFinished && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // A task that never ends leaves the threads' stacks in the report, to show what it waits on.
    if (!task.isFinished) printThreadStacks()
    assertTrue(task.isFinished)
}

/** Prints every thread's stack to the test report: what a wait that never ended waited on. */
fun printThreadStacks() = Thread.getAllStackTraces().forEach { (thread, stack) ->
    System.err.println("\"${thread.name}\" ${thread.state}\n" + stack.joinToString("\n") { "\tat $it" })
}

/**
 * Makes the test thread the main thread controller, on the main looper.
 */
fun registerMainThread() {
    val main = ThreadController(Handler(Looper.getMainLooper()))
    ThreadRegistry.register(main, Thread.currentThread())
    ThreadRegistry.setMainController(main)
}
