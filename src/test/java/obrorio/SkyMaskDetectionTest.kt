/*
 * Runs sky-mask detection against stub servers. A synthetic photo is shrunk by
 * PreparePhotoForInferenceTask to 200 pixels wide, then uploaded by ObroRioInferenceServerTask,
 * which is driven by pumping the main looper until it finishes. The stub server counts uploads.
 * The test checks the returned mask's pixels, or the error when the photo has no sky.
 */
package obrorio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServers
import system.AppHolder
import testutil.runToFinish
import testutil.startStubServers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The sky-mask detection as the photo editor runs it: the photo made small, uploaded, the mask polled for. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyMaskDetectionTest {
    /**
     * JUnit builds a new instance per test, so stub servers start for each test and are stopped
     * after it.
     */
    private val stubs: StubServers = startStubServers()

    init {
        // AppHolder is initialized in the constructor, before any task runs.
        AppHolder.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = stubs.stop()

    /** A 400x300 photo: blue sky over green ground, a blue lake in the ground, brown hills. */
    private fun photo(withSky: Boolean): ByteArray {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (y in 0 until 300) for (x in 0 until 400) {
            val color = when {
                // Sky fills the top 120 rows only when asked for. Without it, rows 0..139 all take
                // the brown hill colour.
                withSky && y < 120 -> Color.rgb(70, 130, 220)
                // The lake, columns 150..250 and rows 200..260, is close to the sky's blue but
                // lies in the ground, cut off from the top.
                x in 150..250 && y in 200..260 -> Color.rgb(60, 120, 210)
                else -> if (y < 140) Color.rgb(120, 90, 50) else Color.rgb(40, 140, 50)
            }
            bitmap.setPixel(x, y, color)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        return out.toByteArray()
    }

    private fun detect(photo: ByteArray): ObroRioInferenceServerTask {
        // 200 is the target width: 400 x 300 shrinks to 200 x 150, keeping the aspect ratio.
        val prepare = PreparePhotoForInferenceTask({ ByteArrayInputStream(photo) }, 200)
        runToFinish(prepare)
        val jpeg = checkNotNull(prepare.jpegBytes)
        val small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(200, small.width)
        assertEquals(150, small.height)
        val task = ObroRioInferenceServerTask(jpeg)
        task.start()
        // the task waits between status checks: the main looper's clock goes on
        val deadline = System.currentTimeMillis() + 10000
        // Each pass moves the looper's clock on by 100 ms so the task's waits can elapse, capped
        // at ten seconds of real time.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(task.isFinished)
        return task
    }

    @Test
    fun skyJoinedToTheTopIsMaskedAndAPhotoWithoutSkyFails() {
        val task = detect(photo(withSky = true))
        assertNull(task.error)
        val bytes = checkNotNull(task.mask)
        val mask = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(200, mask.width)
        // Mask pixels are at the shrunk scale: row 20 is source row 40, inside the sky, so it is
        // white.
        assertEquals(Color.WHITE, mask.getPixel(100, 20))
        // the ground, and the lake of sky colour down in it, stay
        assertEquals(Color.BLACK, mask.getPixel(100, 140))
        // Row 115 is source row 230 and column 100 is source column 200, inside the lake, which
        // stays black because it is not joined to the top.
        assertEquals(Color.BLACK, mask.getPixel(100, 115))
        // Each detect call uploads once, so the count reads 1 here and 2 after the second photo.
        assertEquals(1, stubs.skyMask.uploadCount)

        val failed = detect(photo(withSky = false))
        assertNull(failed.mask)
        val error = checkNotNull(failed.error)
        // A photo without sky finishes with no mask, and its error carries the inferenceError id
        // and the sky_not_found message.
        assertEquals("inferenceError", error.id)
        assertEquals("sky_not_found", error.userMessage)
        assertEquals(2, stubs.skyMask.uploadCount)
    }
}
