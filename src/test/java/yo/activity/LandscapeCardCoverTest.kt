/*
 * Starts a landscape stub server with port 0 and points the settings' root domain at it. It then
 * opens, from the organizer, the card of a hand-built showcase item whose landscape id and
 * thumbnail URL LandscapeServer derives from the short id "634". The cover loads asynchronously,
 * so the author view is polled until it is shown. Its click must start an ACTION_VIEW intent for
 * the photo's page.
 */
package yo.activity

import android.content.Intent
import android.widget.TextView
import items.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.LandscapeStubServer
import testutil.ProgramStart
import testutil.openCardFromOrganizer
import testutil.openOrganizer
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralSettings

/**
 * The cover of a showcase landscape's card credits the photo's author, whose name opens the
 * photo's page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeCardCoverTest {
    @Test
    fun theCoverCreditsThePhotosAuthor() {
        val program = ProgramStart()
        val landscapes = LandscapeStubServer.start(0)
        // Set before the organizer and the card are opened, so they reach this server.
        GeneralSettings.setUserRootDomain(landscapes.rootDomain)
        val model = openOrganizer(program)
        val lighthouse = LandscapeItem("showcase_5", LandscapeServer.resolvePhotoLandscapeId("634")).apply {
            shortId = "634"
            thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("634")
        }
        val (card, _) = openCardFromOrganizer(program, model, lighthouse)
        var author: TextView? = null
        // The view is looked up again on each pass, because it may not exist until the cover has
        // loaded.
        program.pump {
            author = card.findViewById(R.id.photo_author)
            author?.isShown == true
        }
        assertEquals("Ida Marsh", author!!.text.toString())
        author!!.performClick()
        val page = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://photos.example/634", page.dataString)
        // Both the landscape server and the program's stubs are stopped at the end.
        landscapes.stop()
        program.stubs.stop()
    }
}
