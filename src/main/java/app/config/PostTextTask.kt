/*
 * Posts the task's text as a JSON body to a URL with OkHttp and ends the task with the response
 * text or with an RsError or HttpError. load checks the internet lock, builds a POST request with
 * the task's headers and enqueues it. The OkHttp callbacks post every outcome back to
 * Clock.thread(), where finishWithText stores the reply in response or errorFinish ends the task.
 * A network interceptor wraps each reply in PostProgressResponseBody, so reading the reply reports
 * progress. doCancel cancels the stored call, and the isCancelled checks drop anything that
 * arrives afterwards.
 */
package app.config

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import java.io.IOException

class PostTextTask(url: String, text: String) : PostTextRequest(url, text) {
    // Wraps each response body so that reading it reports progress
    private val client = HttpClientFactory.createClientBuilder(true).run {
        // The interceptor is part of the client, so the body read in onResponse is already the
        // counting wrapper.
        addNetworkInterceptor { chain: Interceptor.Chain ->
            val originalResponse = chain.proceed(chain.request())
            val body = checkNotNull(originalResponse.body)
            originalResponse.newBuilder()
                .body(PostProgressResponseBody(this@PostTextTask, body))
                .build()
        }
        build()
    }

    /**
     * Latest enqueued call, kept for doCancel; each load replaces it.
     */
    private var call: Call? = null

    private fun load(manual: Boolean) {
        // load checks that it runs on the Clock thread, the same thread doCancel checks, so call
        // is written and cancelled only there.
        Clock.thread().checkThread()

        if (InternetAccessLocked.locked) {
            val e = RsError("internetAccessLocked", "Update error")
            e.details = "InternetAccessLocked"
            errorFinish(e)
            return
        }

        // The text is sent unchanged with media type application/json; with no charset given,
        // toRequestBody encodes it as UTF-8.
        val postBody = text.toRequestBody("application/json".toMediaType())

        val request: Request
        // Request.Builder throws IllegalArgumentException for a malformed URL or header; that is
        // reported with the URL and ends the task with an RsError.
        try {
            val builder = Request.Builder()
                .url(url)
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }

            // post() turns the request into a POST carrying the JSON body.
            request = builder.post(postBody).build()
        } catch (e: IllegalArgumentException) {
            ErrorReporter.Debug.setExtra("url", url)
            ErrorReporter.Debug.report(e)
            errorFinish(RsError(e, e.message))
            return
        }

        val call = client.newCall(request).also { this.call = it }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Clock.thread().post {
                    handleFailure(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use {
                    // A non-2xx status, e.g. 500, becomes an HttpError with the code and the
                    // server's message.
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code, Strings.translate("Update error"), response.message)
                        Clock.thread().post {
                            errorFinish(error)
                        }
                        return
                    }

                    // The body is nullable here, so a reply without one finishes with a null
                    // response instead of throwing.
                    val responseBody = response.body
                    val s = try {
                        // Reading the whole reply here is what drives PostProgressSource; an
                        // IOException partway through is handled like a network failure.
                        responseBody?.string()
                    } catch (e: IOException) {
                        Clock.thread().post {
                            handleFailure(e)
                        }
                        return
                    }
                    Clock.thread().post { finishWithText(s) }
                }
            }
        })
    }

    private fun handleFailure(e: IOException) {
        // A failure after cancellation is ignored. Otherwise current connectivity picks
        // "noConnection" when offline or "loadError" when online.
        if (isCancelled) return
        if (!ConnectivityMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Strings.translate("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Strings.translate("Update error"), e.message))
        }
    }

    /**
     * s is null when the reply had no body, and response takes that null.
     */
    private fun finishWithText(s: String?) {
        if (isCancelled) return
        response = s
        done()
    }

    private class PostProgressResponseBody(private val host: PostTextTask, private val responseBody: ResponseBody): ResponseBody() {
        /**
         * Lazy, so repeated source() calls share one wrapped source and one byte count.
         */
        private val bufferedSource: BufferedSource by lazy {
            wrapSource(responseBody.source()).buffer()
        }

        private fun wrapSource(source: Source): Source {
            return PostProgressSource(source)
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        override fun source(): BufferedSource {
            return bufferedSource
        }

        inner class PostProgressSource(source: Source) : ForwardingSource(source) {
            private var totalRead = 0

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // End of stream (-1) adds nothing, yet progress is reported again with the final
                // count; e.g. reads of 1000 then 500 bytes of a 1500-byte reply end with
                // progress(1500f, 1500).
                if (bytesRead != -1L) {
                    totalRead += bytesRead.toInt()
                }
                // contentLength is -1 when the server sent no length, and it is passed on
                // unchanged as the total.
                val total = responseBody.contentLength().toInt()
                host.progress(totalRead.toFloat(), total)

                return bytesRead
            }
        }
    }

    override fun doCancel() {
        Clock.thread().checkThread()
        // Results that still reach handleFailure or finishWithText are discarded there once
        // isCancelled is true.
        call?.cancel()
    }

    override fun doRetry(manual: Boolean) {
        Log2.log("AndroidPostTextTask.doRetry(), url=$url")
        load(manual)
    }

    override fun doStart() {
        load(manual)
    }
}
