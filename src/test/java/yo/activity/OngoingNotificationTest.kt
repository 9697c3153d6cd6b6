package yo.activity

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.startOngoingNotification
import yo.app.R
import yo.host.HostApplication
import yo.host.service.OngoingNotificationService
import yo.lib.mp.model.weather.WeatherUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OngoingNotificationTest {
    @Test
    fun theStartedServicePostsTheHomeTemperatureAndOpensMainActivity() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        // the program's start asks for the foreground service; Robolectric records the request
        val request = shadowOf(app).nextStartedService
        assertNotNull(request)
        assertEquals(OngoingNotificationService::class.java.name, request.component?.className)
        val notification = startOngoingNotification(request)

        fun shownTemperature(): String? = notification()?.contentView
            ?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.temperature)?.text?.toString()
        var home = ""
        program.onGlThread { home = WeatherUtil.formatTemperature(program.win.glModel.momentModel.weather, false, true) }
        program.pump { shownTemperature() == home }
        assertEquals(home, shownTemperature())

        val tap = shadowOf(notification()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        program.stubs.stop()
    }
}
