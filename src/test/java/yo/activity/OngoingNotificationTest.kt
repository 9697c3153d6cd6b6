/*
 * Checks that the service started with the program posts the home location's current temperature,
 * opens MainActivity on a tap, and follows a change of home and back. Expected text is computed on
 * the GL thread from the same moment model the main screen uses. The test then pumps the program
 * until the inflated notification matches it. Home is changed through LocationPropertiesActivity's
 * set-as-home menu item, so the notification reacts to the app's own home-change path.
 */
package yo.activity

import android.app.Notification
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.location.properties.LocationPropertiesActivity
import testutil.ProgramStart
import testutil.startOngoingNotification
import yo.app.R
import yo.host.HostApplication
import yo.host.service.OngoingNotificationService
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OngoingNotificationTest {
    @Test
    fun theStartedServicePostsTheHomeTemperatureOpensMainActivityAndFollowsANewHome() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        // the program's start asks for the foreground service; Robolectric records the request
        val request = shadowOf(app).nextStartedService
        assertNotNull(request)
        assertEquals(OngoingNotificationService::class.java.name, request.component?.className)
        val notification = startOngoingNotification(request)

        // Inflates the latest notification's RemoteViews into a throwaway FrameLayout on every
        // call; gives null while nothing is posted.
        fun shownTemperature(): String? = notification()?.contentView
            ?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.temperature)?.text?.toString()
        var home = ""
        // The moment model is read on the GL thread and the formatted text is copied out through
        // the captured var.
        program.onGlThread { home = WeatherUtil.formatTemperature(program.win.glModel.momentModel.weather, false, true) }
        program.pump { shownTemperature() == home }
        assertEquals(home, shownTemperature())

        // savedIntent is the Intent the PendingIntent was built from, so its target class is
        // checked without firing the tap.
        val tap = shadowOf(notification()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // the user makes Paris the home, then the first home again, whose weather is at hand
        val first = LocationId.normalizeId(YoModel.locationManager.resolveHomeId())
        fun makeHome(id: String) = shadowOf(Robolectric.buildActivity(LocationPropertiesActivity::class.java,
            LocationPropertiesActivity.createIntent(app, id)).setup().get()).clickMenuItem(R.id.set_as_home)
        fun shownPlace() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Paris's info is put in the collection before it is made home, so the properties screen
        // and the notification title can find it.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2988507","name":"Paris","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
        makeHome("gn:2988507")
        // Paris's weather as the app has it, once it came
        val parisWeather = Location(YoModel.locationManager, "test").apply { select("gn:2988507") }.weather.current.weather
        // Rechecks have on each call, giving null until that weather has loaded, so the pump below
        // keeps waiting.
        fun paris() = parisWeather.takeIf { it.have }?.let { WeatherUtil.formatTemperature(it, false, true) }
        // Title and temperature are awaited together so that neither is compared against a partly
        // updated notification.
        program.pump { shownPlace().endsWith("Paris") && paris() != null && shownTemperature() == paris() }
        assertTrue(shownPlace(), shownPlace().endsWith("Paris"))
        assertEquals(paris(), shownTemperature())
        makeHome(first)
        // Only the main looper is drained here, with no pump, so the switch back must be handled
        // by work queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // The shown place is passed as the message so a failure prints the actual title.
        assertTrue(shownPlace(), shownPlace().endsWith(LocationInfoCollection.get(first).formatTitle()))
        assertEquals(home, shownTemperature())
        program.stubs.stop()
    }
}
