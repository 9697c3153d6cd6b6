package yo.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import app.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.StoreUtil

/**
 * The menu's Share sends the screen's picture and the name of the place shown (here London, opened
 * by a link) with a short link to the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareAppTest {
    @Test
    fun shareSendsTheScreensPictureAndAShortLinkToTheApp() {
        val program = ProgramStart()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        program.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://stub.test/weather?location_id=gn:2643743")))
        program.pump { program.fragment.locationInfo?.id == "gn:2643743" }
        program.tapMenuItem(2)
        program.pump { app.peekNextStartedActivity() != null }

        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("London "))
        // the link shortener's link stands for the app's download page
        assertEquals(StoreUtil.getShortDownloadFreeUrl(), Services.dynamicLinks.getLink(text.substringAfterLast(' ')).link)
        // the picture, served by the app's file provider, is the screen's
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("yo.free.fileprovider", uri.authority)
        val picture = program.activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val screen = program.activity.window.decorView
        assertEquals(screen.width, picture.width)
        assertEquals(screen.height, picture.height)
        program.stubs.stop()
    }
}
