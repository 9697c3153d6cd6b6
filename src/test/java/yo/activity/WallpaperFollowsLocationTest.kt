/*
 * Runs the live-wallpaper engine beside the app and checks that it follows the app's location:
 * first a newly chosen home, then a place the app shows at a moment that is not live. The home is
 * pinned to an id first. Each place is put into LocationInfoCollection before it is selected. The
 * wallpaper is then pumped until its GL model reports that place with loaded weather, and the
 * checks on the engine run on the GL thread.
 */
package yo.activity

import app.host.startup.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.time.Moment
import testutil.HomeScreenWallpaper
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WallpaperFollowsLocationTest {
    @Test
    fun theWallpaperFollowsANewHomeAndTheLocationTheAppShows() {
        val program = ProgramStart()
        val manager = YoModel.locationManager
        // Pins the home to its currently resolved id, in normalized form, before the test moves
        // it.
        manager.fixedHomeId = LocationId.normalizeId(manager.resolveHomeId())
        val wallpaper = HomeScreenWallpaper()
        val engine = wallpaper.engine

        // Runs on the GL thread and is true only when the wallpaper's location has resolved to id
        // and its current weather record belongs to that id and is loaded.
        fun weatherOf(id: String) = wallpaper.onGl {
            val location = engine.glModel.location
            val record = location.weather.current.getRecord()
            location.resolvedId == id && record?.locationId == id && record.isWeatherLoaded
        }

        // the user makes London home: the wallpaper shows it, with London's weather
        val london = LocationInfo.parseJsonString("""{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13"}}""")
        LocationInfoCollection.put(london)
        manager.selectHomeLocation(london)
        manager.apply()
        wallpaper.pumpUntil { weatherOf(london.id) }
        assertTrue(weatherOf(london.id))

        // the app shows Reykjavik at a forecast moment: the wallpaper goes there, with that moment
        val reykjavik = LocationInfo.parseJsonString("""{"server":{"id":"3413829","name":"Reykjavik","latitude":"64.14","longitude":"-21.90"}}""")
        LocationInfoCollection.put(reykjavik)
        val moment = Moment()
        // Moves the moment 26 hours ahead (26 × 3600 × 1000 = 93,600,000 ms), so the wallpaper
        // must show a forecast moment rather than live time.
        moment.setLocalTime(moment.getLocalTime() + 26 * 3600 * 1000L)
        AppContext.getInstance().locationController.setLocation(reykjavik.id, moment)
        // Also waits for the controller's location task to clear, so the landscape check below
        // sees the finished switch.
        wallpaper.pumpUntil { weatherOf(reykjavik.id) && engine.controller.locationTask == null }
        assertTrue(weatherOf(reykjavik.id))
        wallpaper.onGl {
            // The landscape on screen must be the one the landscape manager resolves for
            // Reykjavik's id.
            assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId(reykjavik.id), engine.view.screen.landscapeController.host.landscape.getLandscapeInfo()?.id)
            assertTrue(!engine.glModel.momentModel.moment.isLive())
        }
        program.stubs.stop()
    }
}
