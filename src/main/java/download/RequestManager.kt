package download

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import request.TileRequest

/**
 * Runs tile downloads on a few background threads and tells the listener of each finished one
 * (on the download thread). Requests cancelled before they ran are dropped silently.
 */
class RequestManager(threads: Int = 4) {
    interface Listener {
        fun onRequest(request: TileRequest)
    }

    @Volatile
    private var listener: Listener? = null
    private val executor: ExecutorService = Executors.newFixedThreadPool(threads) { r ->
        Thread(r, "radar-tiles").apply { isDaemon = true }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun enqueue(request: TileRequest) {
        if (executor.isShutdown) return
        executor.execute {
            if (request.isCancelled) return@execute
            request.run()
            if (!request.isCancelled) {
                listener?.onRequest(request)
            }
        }
    }

    fun dispose() {
        listener = null
        executor.shutdownNow()
    }
}
