package yo.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CurrentWeatherProviderTest {
    @Test
    fun theProviderChosenForTheCurrentWeatherFromTheWeatherSettingsIsKept() {
        val program = ProgramStart()
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java).setup().get()
        weather.findViewById<View>(R.id.current_provider_property).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(weather).nextStartedActivityForResult

        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, started.intent).setup().get()
        val list = current.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val owm = CurrentWeatherSettingsActivity.PROVIDER_IDS.indexOf("owm") + 1
        list.performItemClick(list, owm, owm.toLong())
        assertEquals("owm", WeatherManager.getProviderId("current"))
        assertEquals(Activity.RESULT_OK, shadowOf(current).resultCode)

        // the weather settings take the result; the screen opened again shows the choice kept
        shadowOf(weather).receiveResult(started.intent, Activity.RESULT_OK, null)
        val again = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java).setup().get()
        assertEquals(owm, (again.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).checkedItemPosition)
        program.stubs.stop()
    }
}
