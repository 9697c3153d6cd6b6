package yo.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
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
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.organizerButton
import testutil.skyPhoto
import yo.app.R
import yo.host.HostApplication
import yo.skyeraser.activity.SkyEraserActivity

/**
 * The camera button of the organizer's "create landscape" row takes a photo with the device's
 * camera app, and the photo editor opens on the photo taken.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeFromCameraTest {
    @Test
    fun aPhotoTakenWithTheCameraOpensInThePhotoEditor() {
        val app = RuntimeEnvironment.getApplication()
        val program = ProgramStart()
        // the device's camera app
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        openOrganizer(program)
        organizerButton(program, R.id.photo_button).performClick()
        val shot = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // the camera app writes the photo where it is asked to, and answers
        val output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(skyPhoto()) }
        shadowOf(program.activity).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null)

        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", started.intent.action)
        assertEquals(output, started.intent.data)
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, started.intent).setup().get()
        // the editor shows the photo: 400 x 300, the sky at its top
        program.pump { editor.getPhotoData()?.bitmap != null }
        val photo = editor.getPhotoData()!!.bitmap!!
        assertEquals(400 * photo.height, 300 * photo.width)
        val sky = photo.getPixel(photo.width / 2, 5)
        assertTrue(Color.blue(sky) > Color.green(sky))
        program.stubs.stop()
    }
}
