package valrira

import android.net.Uri
import app.services.StorageState
import core.AppContext
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import system.AppInitializer
import testutil.registerMainThread
import testutil.runToFinish

/** The import of a landscape file that another app hands over by a content url. */
@RunWith(RobolectricTestRunner::class)
class ValriRaTaskTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        AppInitializer.initialize(RuntimeEnvironment.getApplication())
        registerMainThread()
        StorageState.isEnabled = false
    }

    private fun offer(uri: String, stream: () -> InputStream) {
        // The supplier is called for each open of the uri, so every read gets a fresh stream.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { stream() }
    }

    @Test
    fun aFileThatBreaksWhileBeingReadIsNotImported() {
        val uri = "content://yo.test.files/downloads/broken.yla"
        offer(uri) {
            object : InputStream() {
                /**
                 * The stream gives 100 bytes and then throws, so the failure comes partway through
                 * the copy, not on open.
                 */
                private var left = 100
                override fun read(): Int = if (left-- > 0) 'P'.code else throw IOException("connection lost")
            }
        }
        val task = ValriRaTask(uri)
        runToFinish(task)
        assertNotNull(task.error)
        // Even with some bytes already copied, a failed import yields no result url.
        assertNull(task.compute())
    }

    @Test
    fun aWholeFileIsCopiedAsALandscapeFileAndOnlyContentUrlsAreTaken() {
        val uri = "content://yo.test.files/downloads/hill.yla"
        offer(uri) { "a landscape".byteInputStream() }
        val task = ValriRaTask(uri)
        runToFinish(task)
        val imported = task.compute()!!
        // The url is passed as the message so a failure shows what came back.
        assertTrue(imported, imported.startsWith("file://") && imported.endsWith(".yla"))
        // The copy holds exactly the bytes the content provider gave.
        assertEquals("a landscape", java.io.File(Uri.parse(imported).path!!).readText())

        val file = ValriRaTask("file:///sdcard/hill.yla")
        runToFinish(file)
        assertNotNull(file.error)
        assertNull(file.compute())
    }
}
