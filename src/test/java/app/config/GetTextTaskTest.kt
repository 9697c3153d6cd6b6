/*
 * Runs text download tasks against a local HTTP server that each test starts and stops. The server
 * binds loopback port 0 so the system picks a free port, and root is built from the port it
 * actually got. /text answers "hello" plus the request's X-Test header, and /missing answers 404
 * with no body.
 */
package app.config

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import core.AppContext
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.Task2
import testutil.registerMainThread
import testutil.runToFinish
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class GetTextTaskTest {
    private lateinit var server: HttpServer
    private lateinit var root: String

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/text") { ex ->
            val body = "hello ${ex.requestHeaders.getFirst("X-Test")}".toByteArray()
            // The length sent is the byte count of the body, so the client reads exactly those
            // bytes.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/missing") { ex ->
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        root = "http://127.0.0.1:${server.address.port}"
        // The main thread, app context and shared OkHttp client are set before any task is
        // created.
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
        HttpClientHolder.client = OkHttpClient()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }


    @Test
    fun downloadsTextOrFailsWithHttpStatus() {
        val ok = DownloadTaskFactory.createTextTask("$root/text")
        // The header must be set before running; the server echoes it, which gives "hello world".
        ok.headers = mapOf("X-Test" to "world")
        runToFinish(ok)
        assertTrue(ok.isSuccess)
        assertEquals("hello world", ok.text)

        val missing = DownloadTaskFactory.createTextTask("$root/missing")
        runToFinish(missing)
        // The failed task carries an HttpError with the status code, and its text stays null.
        assertEquals(404, ((missing as Task2).error as HttpError).code)
        assertNull(missing.text)
    }
}
