/*
 * Runs each task by posting it to a Handler that is held in one shared static instance.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

class MainThreadExecutor private constructor(private val handler: Handler) : Executor {

    companion object {

        private var instance: MainThreadExecutor? = null

        /**
         * This throws Error until init has run, and a later call to init replaces the instance.
         */
        fun getInstance(): MainThreadExecutor = instance
                ?: throw Error("NOT initialized")

        fun init(handler: Handler) {
            instance = MainThreadExecutor(handler)
        }
    }

    override fun execute(task: Runnable) {
        handler.post(task)
    }
}
