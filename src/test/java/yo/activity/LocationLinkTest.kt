package yo.activity

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * A link to a place that the app doesn't know yet opens it on the running main screen, once its
 * info came from the location server; a link to a place that the server doesn't know leaves the
 * screen as it was.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationLinkTest {
    @Test
    fun aLinkToAPlaceNotKnownYetOpensItAndOneTheServerDoesntKnowChangesNothing() {
        val program = ProgramStart()
        val location = program.win.glModel.location
        assertEquals(null, LocationInfoCollection.getOrNull(CAIRO))
        program.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://stub.test/weather?location_id=$CAIRO")))
        program.pump { location.resolvedId == CAIRO }
        assertEquals(CAIRO, location.resolvedId)
        assertEquals("Cairo", LocationInfoCollection.get(CAIRO).name)

        val requests = program.stubs.requestCount
        program.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://stub.test/weather?location_id=gn:1")))
        program.pump { program.stubs.requestCount > requests }
        var frames = 0
        program.pump { ++frames > 5 }
        assertEquals(CAIRO, location.resolvedId)
        assertEquals(CAIRO, YoModel.locationManager.selectedId)
        program.stubs.stop()
    }

    private companion object {
        const val CAIRO = "gn:360630"
    }
}
