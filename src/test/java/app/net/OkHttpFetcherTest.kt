/*
 * Runs a local HTTP server with one path that echoes the query in its body and one that answers
 * 404. It checks that OkHttpFetcher returns a readable stream only for a successful response, and
 * returns null while RenderFlag is enabled. The server and the shared client are set up fresh for
 * each test.
 */
package app.net

import android.net.Uri
import app.config.HttpClientHolder
import app.config.RenderFlag
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class OkHttpFetcherTest {
    private lateinit var server: HttpServer
    private lateinit var root: String

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and root is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file") { ex ->
            val body = "tile ${ex.requestURI.query}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/missing") { ex ->
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        root = "http://127.0.0.1:${server.address.port}"
        // The fetcher's client is set here, before any request is made.
        HttpClientHolder.client = OkHttpClient()
    }

    @After
    fun stopServer() {
        // The flag is reset after each test so it does not stay enabled for the next one.
        RenderFlag.setEnabled(false)
        server.stop(0)
    }

    @Test
    fun streamsSuccessfulBodiesOnly() {
        val stream = OkHttpFetcher.openUriStream(Uri.parse("$root/file?x=1"))
        assertEquals("tile x=1", stream!!.use { it.readBytes().toString(Charsets.UTF_8) })
        assertNull(OkHttpFetcher.openUriStream(Uri.parse("$root/missing")))
        // while the render flag is set no request goes out
        RenderFlag.setEnabled(true)
        assertNull(OkHttpFetcher.openUriStream(Uri.parse("$root/file")))
    }
}
