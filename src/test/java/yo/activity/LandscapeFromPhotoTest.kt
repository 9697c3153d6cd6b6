package yo.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.widget.Button
import com.google.android.material.slider.Slider
import app.eraser.BlurFragment
import app.eraser.EraserChoiceFragment
import app.eraser.HorizonLevelFragment
import app.eraser.RotateFragment
import app.services.StorageState
import landscape.photo.PhotoLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.GlHostStandIn
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.organizerButton
import testutil.skyPhoto
import yo.app.R
import yo.host.HostApplication
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.ui.view.PreviewPhotoView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * A photo picked from the gallery by the organizer's "create landscape" row becomes a landscape:
 * the photo editor opens on it, the sky-mask server finds its sky, the photo is turned, and the
 * saved landscape opens on the main screen and is listed among the user's landscapes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeFromPhotoTest {
    @Test
    fun aPickedPhotoBecomesTheMainScreensLandscape() {
        val app = RuntimeEnvironment.getApplication()
        val program = ProgramStart()
        val uri = Uri.parse("content://yo.test.files/photos/lake.jpg")
        val photo = skyPhoto()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(photo) }
        // No storage folder was chosen (scoped storage): the landscape is kept in the app's own
        // folder once the storage permission is given.
        StorageState.isEnabled = false
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val organizerModel = openOrganizer(program)
        // "Create landscape from your photo": its gallery button asks the system's picker for the photo
        organizerButton(program, R.id.gallery_button).performClick()
        val pick = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(program.activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", started.intent.action)

        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, started.intent).setup().get()
        program.pump { editor.getPhotoData() != null && editor.getProgressView().visibility != android.view.View.VISIBLE }
        val choice = editor.supportFragmentManager.fragments.filterIsInstance<EraserChoiceFragment>().single()
        // "Automatically" is chosen at first: the server finds the sky
        choice.requireView().findViewById<Button>(R.id.button).performClick()
        program.pump { editor.supportFragmentManager.fragments.any { it is RotateFragment && it.view != null } }
        val rotate = editor.supportFragmentManager.fragments.filterIsInstance<RotateFragment>().single()
        program.pump { rotate.isResumed }
        rotate.requireView().findViewById<android.view.View>(R.id.rotate_right).performClick()
        shadowOf(editor).clickMenuItem(R.id.forward)

        // the horizon is found at the sky's lower edge, over the sky drawn by the preview's GL view
        val horizon = editor.step<HorizonLevelFragment>(program)
        val sky = GlHostStandIn(GlHostStandIn.find(horizon.requireView()).single()).also { it.create(400, 600) }
        val preview = horizon.requireView().findViewById<PreviewPhotoView>(R.id.preview_view)
        program.pump { sky.frame(); preview.horizonLevel == 120f && editor.getProgressView().visibility != android.view.View.VISIBLE }
        horizon.requireView().findViewById<android.view.View>(R.id.bottom_container).findViewById<Button>(R.id.button).performClick()

        // the sky's edge is softened
        val edge = editor.step<BlurFragment>(program)
        val outline = edge.requireView().findViewById<Slider>(R.id.outline)
        program.pump { outline.isShown && outline.width > 0 }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            outline.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, outline.width * 0.75f, outline.height / 2f, 0))
        }
        edge.requireView().findViewById<Button>(R.id.right_button).performClick()
        program.pump { editor.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val landscapeId = shadowOf(editor).resultIntent.getStringExtra("landscapeId")!!
        val file = File(Uri.parse(landscapeId).path!!)
        ZipFile(file).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("landscape.ywlj")).reader().readText()
            assertTrue(manifest, manifest.contains("\"rotation\":90") && manifest.contains("\"wasSkyAutoMasked\":true"))
            assertTrue(manifest, manifest.contains("\"horizonLevel\":120"))
            val blur = Regex("\"maskBlurRadius\":([0-9.]+)").find(manifest)!!.groupValues[1].toFloat()
            assertTrue(manifest, blur > 0.5f)
            val maskBytes = zip.getInputStream(zip.getEntry("mask.png")).readBytes()
            val mask = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes.size)
            assertEquals(Color.WHITE, mask.getPixel(200, 20))
            assertEquals(Color.BLACK, mask.getPixel(200, 250))
        }

        // the editor's answer reaches the organizer, which opens the landscape
        shadowOf(program.activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        program.pump { (program.win.glView.screen.landscape as? PhotoLandscape)?.info?.id == landscapeId }
        assertEquals(landscapeId, (program.win.glView.screen.landscape as PhotoLandscape).info!!.id)
        val mine = organizerModel.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }
        assertEquals(landscapeId, mine.landscapes.single().landscapeId)
        program.stubs.stop()
    }

    /** The editor's step [T], once its view is made. */
    private inline fun <reified T : androidx.fragment.app.Fragment> SkyEraserActivity.step(program: ProgramStart): T {
        program.pump { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }
}
