/*
 * Drives the photo editor activity through its sky steps against stub servers, and checks the
 * horizon task and the mask composer directly. Each test instance starts its own stubs and stops
 * them afterwards. openEditor writes a made-up photo to the content resolver under uri and opens
 * the editor on it. pump advances the main looper until a condition holds. choice, rotate and
 * model find the step fragments and the view model the tests click through. The sky mask stub
 * counts uploads, which shows whether a detection request was sent.
 */
package app.eraser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServers
import system.AppHolder
import testutil.startStubServers
import viewmodel.EraserViewModel
import compositing.BitmapComposer
import horizon.HorizonLevelTask
import landscape.photo2.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.app.R
import yo.skyeraser.activity.SkyEraserActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The photo editor's rules: how a failed sky detection falls back to the manual cut, how turning the photo works, where the horizon is found and how the mask cuts the preview. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyEraserRulesTest {
    /**
     * Started when the instance is built and stopped in stop, so a test can also stop it early to
     * make the server unreachable.
     */
    private val stubs: StubServers = startStubServers()
    /**
     * Served by the supplier registered in openEditor, and reused as the photo uri in the horizon
     * test.
     */
    private val uri = Uri.parse("content://yo.test.files/photos/field.jpg")

    init {
        AppHolder.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = stubs.stop()

    /** A 300x200 photo, blue sky over its upper half, or all green field. */
    private fun openEditor(withSky: Boolean): SkyEraserActivity {
        // Rows 0 to 99 are blue when withSky is set, and every other pixel is green.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 300) {
            bitmap.setPixel(x, y, if (withSky && y < 100) Color.rgb(70, 130, 220) else Color.rgb(40, 140, 50))
        }
        // Stored as JPEG at quality 95, so the decoded colours are close to the ones set but not
        // exact.
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // The supplier makes a new stream on each call, so the editor can open the uri more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        val intent = Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", uri)
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        // Returns only once the photo is loaded and the progress view has gone.
        pump { editor.getPhotoData() != null && editor.getProgressView().visibility != View.VISIBLE }
        return editor
    }

    private fun pump(done: () -> Boolean) {
        // Each round moves the looper clock 100 ms and sleeps 20 ms of real time for background
        // threads, for up to 10 seconds. The final assert makes a timeout fail the test.
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /**
     * single fails unless exactly one choice fragment is attached.
     */
    private fun choice(editor: SkyEraserActivity) = editor.supportFragmentManager.fragments.filterIsInstance<EraserChoiceFragment>().single()

    /**
     * singleOrNull lets pump poll before the rotate step exists.
     */
    private fun rotate(editor: SkyEraserActivity) = editor.supportFragmentManager.fragments.filterIsInstance<RotateFragment>().singleOrNull()

    private fun model(editor: SkyEraserActivity) = ViewModelProvider(editor)[EraserViewModel::class.java]

    @Test
    fun aPhotoWithoutSkyIsCutByHandAtMidHeight() {
        val editor = openEditor(withSky = false)
        // The button starts server detection. On the all-green photo the editor shows the toast
        // and moves on to the rotate step.
        choice(editor).requireView().findViewById<Button>(R.id.button).performClick()
        pump { rotate(editor)?.view != null }
        assertEquals("Sky not found", ShadowToast.getTextOfLatestToast())
        val view = editor.getPhotoData()!!.landscapeInfo!!.manifest.defaultView
        assertFalse(view.wantSky)
        assertFalse(view.wasSkyAutoMasked)
        // 100 is half of the photo's 200-pixel height.
        assertEquals(100, view.horizonLevel)
        assertEquals(1, stubs.skyMask.uploadCount)
        // the server found no sky in this photo: asking again sends nothing and cuts by hand
        model(editor).action = action.SkyAction.ERASER_CHOICE
        pump { editor.supportFragmentManager.fragments.any { it is EraserChoiceFragment && it.view != null } }
        choice(editor).performServerSkyDetection()
        // The count stays at 1: the second request made no upload.
        assertEquals(1, stubs.skyMask.uploadCount)
        pump { rotate(editor)?.view != null }
        // with no mask there is no horizon to level or sky edge to soften: going on saves
        shadowOf(editor).clickMenuItem(R.id.forward)
        pump { editor.isFinishing }
        // Going forward finishes the editor with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).resultCode)
    }

    @Test
    fun anUnreachableServerOffersARetryOrTheManualCut() {
        val editor = openEditor(withSky = true)
        // Stopping the stubs first makes the detection request fail, which brings up the dialog.
        stubs.stop()
        choice(editor).requireView().findViewById<Button>(R.id.button).performClick()
        pump { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Cut the sky yourself", dialog.findViewById<Button>(R.id.second_button)!!.text)
        dialog.findViewById<Button>(R.id.second_button)!!.performClick()
        // Runs what the click posted before the photo data is read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = editor.getPhotoData()!!.landscapeInfo!!.manifest.defaultView
        // the sky is to be cut by hand: still wanted, not masked by the server, no mask
        assertTrue(view.wantSky)
        assertFalse(view.wasSkyAutoMasked)
        assertEquals(null, editor.getPhotoData()!!.maskBitmap)
        // The choice step still has its view, so the editor stays there for the manual cut.
        assertNotNull(choice(editor).view)
    }

    @Test
    fun turningThePhotoKeepsAQuarterTurnAndDropsTheHorizon() {
        val editor = openEditor(withSky = true)
        choice(editor).requireView().findViewById<Button>(R.id.button).performClick()
        pump { rotate(editor)?.view != null }
        val info = editor.getPhotoData()!!.landscapeInfo!!
        // The manifest is copied, given a horizon of 80 and put back, so the test can see that
        // turning clears it.
        val manifest = info.manifest.copy()
        manifest.defaultView.horizonLevel = 80
        info.manifest = manifest
        val root = rotate(editor)!!.requireView()
        root.findViewById<View>(R.id.rotate_left).performClick()
        // a quarter turn left is 270, as the photo landscape takes turns in 0..270
        assertEquals(270, info.manifest.defaultView.rotation)
        // -1 is the value left once the horizon has been dropped.
        assertEquals(-1, info.manifest.defaultView.horizonLevel)
        root.findViewById<View>(R.id.rotate_left).performClick()
        // Two left quarter turns give 180.
        assertEquals(180, info.manifest.defaultView.rotation)
        // Three right quarter turns from 180 go to 270, then 0, then 90.
        repeat(3) { root.findViewById<View>(R.id.rotate_right).performClick() }
        assertEquals(90, info.manifest.defaultView.rotation)
    }
    @Test
    fun theHorizonIsTheSkysLowerEdgeOrMidHeightWithoutAMask() {
        // Builds fresh photo data with a 300x200 photo, the given mask and scale 2, runs
        // HorizonLevelTask to its end and returns the horizon it wrote into the manifest.
        fun level(mask: Bitmap?): Int {
            val info = LandscapeInfo("content://photo")
            info.manifest = LandscapeManifest()
            val data = PhotoData(info, uri)
            data.photoBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
            data.maskBitmap = mask
            data.scale = 2f
            val task = HorizonLevelTask(data)
            task.start()
            pump { task.isFinished }
            return info.manifest.defaultView.horizonLevel
        }
        // a half-size mask, sky down to its row 39 (a thin sky spur below does not count)
        val mask = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888)
        for (y in 0 until 100) for (x in 0 until 150) {
            // Rows 0 to 39 are white across the width, and columns 0 to 9 are white all the way
            // down.
            mask.setPixel(x, y, if (y < 40 || x < 10) Color.WHITE else Color.BLACK)
        }
        // The expected numbers agree with mask row 40 becoming photo row 80 and then being doubled
        // by scale 2 to 160; without a mask, mid-height 100 doubled gives 200.
        assertEquals(160, level(mask))
        assertEquals(200, level(null))
    }

    @Test
    fun theMaskCutsTheSkyOutOfThePreview() {
        val photo = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val mask = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
        // From left to right the mask goes white, light grey (160), dark grey (96), black.
        listOf(Color.WHITE, Color.rgb(160, 160, 160), Color.rgb(96, 96, 96), Color.BLACK).forEachIndexed { x, c -> mask.setPixel(x, 0, c) }
        val soft = BitmapComposer.compose(0, photo, mask)!!
        // With mode 0, alpha is 255 minus the mask's grey: 0, 95, 159, 255, so white erases and
        // black keeps.
        assertEquals(listOf(0, 95, 159, 255), (0 until 4).map { Color.alpha(soft.getPixel(it, 0)) })
        // A fully kept pixel keeps the photo's colour.
        assertEquals(Color.GREEN, soft.getPixel(3, 0))
        // an outline blur is wanted: the soft edge is kept on the ground's side only
        val outline = BitmapComposer.compose(1, photo, mask)!!
        // With mode 1 the light grey pixel is cleared completely, and the dark grey one keeps much
        // less alpha than with mode 0.
        assertEquals(listOf(0, 0, 62, 254), (0 until 4).map { Color.alpha(outline.getPixel(it, 0)) })
        // Without a mask, compose returns null.
        assertEquals(null, BitmapComposer.compose(0, photo, null))
    }
}
