package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The shared pool that runs background callbacks off the main thread.
 */
object BackgroundExecutors {
    private val pool: Executor by lazy { Executors.newCachedThreadPool() }

    fun executor(): Executor = pool
}
