package yo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.services.StorageState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import landscape.photo.PhotoLandscape
import landscape.photo.PhotoLandscapeView
import landscape.photo.PhotoSprite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.ProgramStart
import yo.host.HostApplication

/**
 * A landscape file (.yla, a zip of a photo landscape folder) that another app hands over by a
 * content url opens the program at it: the file is imported, and the window shows its landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeFileIntentTest {
    @Test
    fun aLandscapeFileOpensAsTheWindowsLandscape() {
        val uri = offerLandscapeFile()
        val program = ProgramStart(Intent(Intent.ACTION_VIEW, uri))
        program.pump { photoSprite(program) != null }

        var id = ""
        program.onGlThread {
            val info = (program.win.glView.screen.landscape as PhotoLandscape).info!!
            assertEquals("Hill", info.manifest.name)
            // the imported copy is what opens, not the sender's url
            id = info.id
            assertTrue(id, id.startsWith("file://") && id.endsWith(".yla"))
            // the photo, read out of the file, covers 40 x 30
            assertTrue(photoSprite(program)!!.hitTest(39f, 29f))
        }
        // the location is set to show it
        assertEquals(id, program.win.glModel.location.resolveCityInfo().landscapeId)
        program.stubs.stop()
    }
}

/**
 * The content url of a landscape file "Hill" that another app offers. No storage folder was chosen
 * (scoped storage): the file is imported as a local file, as on a device without scoped storage.
 */
internal fun offerLandscapeFile(): Uri {
    val uri = Uri.parse("content://yo.test.files/downloads/hill.yla")
    val yla = landscapeFile()
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(yla) }
    StorageState.isEnabled = false
    return uri
}

/** The sprite of the shown photo landscape's photo, once it is loaded. */
internal fun photoSprite(program: ProgramStart): PhotoSprite? {
    val landscape = program.win.glView.screen.landscape as? PhotoLandscape ?: return null
    val view = runCatching { landscape.requiredView }.getOrNull() as? PhotoLandscapeView ?: return null
    val content = view.landscapeDisplay.container.getChildByNameOrNull("land.content") as? DisplayObjectContainer
    return content?.children?.filterIsInstance<PhotoSprite>()?.singleOrNull()
}

/** A photo landscape folder (manifest, photo, mask) zipped as a landscape file. */
internal fun landscapeFile(): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        zip.putNextEntry(ZipEntry("landscape.ywlj"))
        zip.write("""{"name":"Hill","width":40,"height":30,"wantSky":true,"horizonLevel":15}""".toByteArray())
        zip.putNextEntry(ZipEntry("photo.jpg"))
        zip.write(png(Color.GREEN))
        zip.putNextEntry(ZipEntry("mask.png"))
        zip.write(png(Color.BLACK))
    }
    return bytes.toByteArray()
}

private fun png(color: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
