/*
 * Runs ZipDownloadTask against a local HTTP server and checks the versioned folder it unpacks
 * into. setUp serves in-memory zips under /z/, sets the shared HTTP client and points
 * Directories.dir at the temporary folder. A task for "sky" and version 2 fetches "/z/sky_2.zip"
 * and unpacks it into "local/sky_2". The request counter shows when a task reuses an unpacked
 * folder.
 */
package rs.lib.mp.file

import app.config.HttpClientHolder
import com.sun.net.httpserver.HttpServer
import core.AppContext
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.registerMainThread
import testutil.runToFinish
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipDownloadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: HttpServer
    private lateinit var root: String
    private var requests = 0

    /**
     * Each entry's content is its own name, so an unpacked file can be matched to its entry.
     */
    private fun zip(vararg names: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (name in names) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(name.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Before
    fun setUp() {
        // bad_1.zip holds an entry whose name climbs out of the target folder with "../".
        val files = mapOf("/z/sky_2.zip" to zip("a.txt", "b.txt"), "/z/bad_1.zip" to zip("ok.txt", "../evil.txt"))
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/z/") { ex ->
            requests++
            val body = files.getValue(ex.requestURI.path)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        root = "http://127.0.0.1:${server.address.port}/z"
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
        HttpClientHolder.client = OkHttpClient()
        Directories.dir = tmp.root.path
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun unpacksPurgesOldVersionsAndReusesUnpackedFiles() {
        val local = File(tmp.root, "local")
        File(local, "sky_1").mkdirs()
        val task = ZipDownloadTask("sky", 2, root, "local")
        runToFinish(task)
        assertTrue(task.isSuccess)
        assertEquals(File(local, "sky_2"), task.targetDir.file)
        assertEquals(setOf("a.txt", "b.txt"), task.targetDir.file.list()!!.toSet())
        // The older sky_1 folder is gone once sky_2 is in place.
        assertEquals(setOf("sky_2"), local.list()!!.toSet())

        val again = ZipDownloadTask("sky", 2, root, "local")
        runToFinish(again)
        assertTrue(again.isSuccess)
        // The second task finds sky_2 filled and downloads nothing, so the server saw one request
        // in all.
        assertEquals(1, requests)
    }

    @Test
    fun anEmptyUnpackedDirAndAnUnversionedEntryDontStopTheDownload() {
        val local = File(tmp.root, "local")
        // An existing but empty sky_2 does not count as unpacked, and a plain file named "sky"
        // does not stop the download, which still happens once.
        File(local, "sky_2").mkdirs()
        File(local, "sky").writeText("")
        val task = ZipDownloadTask("sky", 2, root, "local")
        runToFinish(task)
        assertTrue(task.isSuccess)
        assertEquals(1, requests)
        assertEquals(setOf("a.txt", "b.txt"), task.targetDir.file.list()!!.toSet())
    }

    @Test
    fun entryOutsideTargetFailsAndRemovesEverything() {
        val task = ZipDownloadTask("bad", 1, root, "local")
        runToFinish(task)
        assertNotNull(task.error)
        // On the bad entry the task reports an error, leaves the local folder empty and writes
        // nothing outside it.
        assertEquals(emptyList<String>(), File(tmp.root, "local").list()!!.toList())
        assertFalse(File(tmp.root, "evil.txt").exists())
    }
}
