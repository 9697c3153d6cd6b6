package app.config

import H1.f_2
import H1.h_2
import H1.k_2
import H1.p_2
import H1.z_2
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import w1.A_2
import w1.B_2
import w1.G_2
import w1.I_2
import w1.J_2
import java.io.IOException

class GetTextTask(url: String) : TextRequest(url) {
    // Wraps each response body so that reading it reports progress
    private val client = HttpClientFactory.createClientBuilder().run {
        // The interceptor replaces every response body with a progress-reporting wrapper and
        // throws if a response has no body.
        b { chain: A_2.a_2 ->
            val originalResponse = chain.d(chain.request())
            val body = checkNotNull(originalResponse.c())
            originalResponse.Z()
                .b(GetProgressResponseBody(this@GetTextTask, body))
                .c()
        }
        c()
    }

    private var call: w1.g_2? = null

    private fun load(manual: Boolean) {
        Clock.thread().checkThread()
        // Unlike PostTextTask, the request is passed to the throttle before the internet lock
        // check, so a locked request is still enqueued.
        DownloadThrottle.enqueue(url = url, stack = requestStack(), name = requestName(), manual = manual)
        if (InternetAccessLocked.locked) {
            val e = RsError("internetAccessLocked", "Update error")
            e.setDetails("InternetAccessLocked")
            errorFinish(e)
            return
        }
        val request: G_2
        // An invalid URL or header throws IllegalArgumentException from the builder. It is
        // reported and turned into a task error instead of crashing.
        try {
            val builder = G_2.a_2()
                .o(url)
            for ((key, value) in headers) {
                builder.a(key, value)
            }
            request = builder.b()
        } catch (e: IllegalArgumentException) {
            ErrorReporter.Debug.setExtra("url", url)
            ErrorReporter.Debug.report(e)
            errorFinish(RsError(e, e.message))
            return
        }

        val call = client.a(request).also { this.call = it }
        call.e(object : w1.h_2 {
            // Network callbacks arrive off the task thread. Every result is posted back to
            // Clock.thread(), where load() and doCancel() run.
            override fun onFailure(call: w1.g_2, e: IOException) {
                Clock.thread().post {
                    handleFailure(e)
                }
            }

            override fun onResponse(call: w1.g_2, response: I_2) {
                response.use {
                    // A non-successful HTTP status finishes with HttpError, and the body is never
                    // read.
                    if (!response.Q()) {
                        val error = HttpError(response.s(), Strings.translate("Update error"), response.V())
                        Clock.thread().post {
                            errorFinish(error)
                        }
                        return
                    }

                    val responseBody = checkNotNull(response.c())
                    // The whole body is read on the callback thread. Reading it through the
                    // wrapper drives progress updates.
                    val s = responseBody.string()
                    Clock.thread().post { finishWithText(s) }
                }
            }
        })
    }

    private fun handleFailure(e: IOException) {
        // Once doCancel() has run, failures and text are ignored so the task does not finish
        // twice.
        if (isCancelled) return
        // The connectivity state at failure time decides between "noConnection" and "loadError".
        if (!ConnectivityMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Strings.translate("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Strings.translate("Update error"), e.message))
        }
    }

    private fun finishWithText(s: String) {
        if (isCancelled) return
        text = s
        done()
    }

    private class GetProgressResponseBody(private val host: GetTextTask, private val responseBody: J_2): J_2() {
        /**
         * Lazy, so the same buffered source is returned on every source() call and the byte count
         * is not restarted.
         */
        private val bufferedSource: h_2 by lazy {
            p_2.d(wrapSource(responseBody.source()))
        }

        private fun wrapSource(source: z_2): z_2 {
            return GetProgressSource(source)
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): B_2?  {
            return responseBody.contentType()
        }

        override fun source(): h_2 {
            return bufferedSource
        }

        inner class GetProgressSource(source: z_2) : k_2(source) {

            private var totalRead = 0

            override fun read(sink: f_2, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                if (bytesRead != -1L) {
                    // Counts bytes in an Int, so totals above Int.MAX_VALUE overflow. End of
                    // stream (-1) adds nothing but still reports progress.
                    totalRead += bytesRead.toInt()
                }
                // An unknown length (-1) becomes a total of -1 passed to progress.
                val total = responseBody.contentLength().toInt()
                host.progress(totalRead, total)

                return bytesRead
            }
        }
    }

    override fun doCancel() {
        Clock.thread().checkThread()
        call?.cancel()
    }

    override fun doRetry(manual: Boolean) {
        Log2.log("AndroidHttpGetTextTask.doRetry(), url=$url")
        load(manual)
    }

    override fun doStart() {
        load(manual)
    }
}
