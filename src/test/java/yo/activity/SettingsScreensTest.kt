/*
 * Walks the settings tree from the main fragment. Each click on a preference starts an activity
 * that Robolectric records but does not run, so openStarted takes the recorded intent, checks its
 * class and builds the activity with it. Debug mode is turned on first so the debug entry shows.
 * Sub-screens are reached from their parent screens (advanced, weather). The about page is checked
 * through the data it last loaded. The subscription settings screen is built from the manage
 * intent directly.
 */
package yo.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import billing.SubscriptionUtils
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.AdvancedActivity
import yo.host.ui.options.DebugSettingsActivity
import yo.host.ui.options.LocationWeatherSettingsActivity
import yo.host.ui.options.NotificationSettingsActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.SubscriptionSettingsActivity
import yo.host.ui.options.UnitsSettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.host.ui.options.WidgetSettingsActivity
import yo.host.ui.options.comments.BlockedCommentersActivity
import yo.lib.mp.model.options.DebugOptions
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
// the widget preview sizes its clock text by the measured glyphs
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreensTest {
    /**
     * The application's shadow collects starts from every activity, so after a click the next
     * started activity is the one that click asked for, provided each recorded start is taken
     * before the next click.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** Android starts the activity the last start asked for; it must be [expected] and show itself. */
    private fun openStarted(expected: Class<out Activity>): Activity {
        // nextStartedActivity removes the intent it returns; if it is null, the click started
        // nothing and the line below fails.
        val intent = app.nextStartedActivity
        assertEquals(expected.name, intent.component?.className)
        return open(expected, intent)
    }

    private fun open(type: Class<out Activity>, intent: Intent): Activity {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // An activity that finished while being set up, or has no content view, fails here with
        // its name in the message.
        assertTrue(type.simpleName, !activity.isFinishing && activity.window.decorView.findViewById<View>(android.R.id.content) != null)
        return activity
    }

    /**
     * The cast fails for an activity that isn't a FragmentActivity, and single() fails unless
     * exactly one preference fragment is attached.
     */
    private fun preferences(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()

    private fun click(activity: Activity, key: String) {
        preferences(activity).findPreference<Preference>(key)!!.performClick()
    }

    @Test
    fun theSettingsScreenOpensEachOfItsScreens() {
        val program = ProgramStart()
        // This is set before the settings open, because the debug entry's visibility is checked on
        // the first screen.
        DebugOptions.isDebugMode = true
        program.fragment.showSettings()
        val settings = openStarted(SettingsActivity::class.java)
        assertTrue(preferences(settings).findPreference<Preference>("debug")!!.isVisible)

        click(settings, "advanced")
        val advanced = openStarted(AdvancedActivity::class.java)
        click(advanced, "blocked_accounts")
        openStarted(BlockedCommentersActivity::class.java)

        // The settings screen is clicked again after its sub-screens. None of them was actually
        // run on top of it, so it still takes clicks.
        click(settings, "about")
        val about = openStarted(AboutActivity::class.java)
        // lastLoadDataWithBaseURL holds the base URL and data of the last loadDataWithBaseURL
        // call, so the page is checked without being rendered.
        val page = shadowOf(about.findViewById<WebView>(R.id.web_content)).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/about/about.html", page.baseUrl)
        assertTrue(page.data.contains("<html", ignoreCase = true))

        click(settings, "debug")
        openStarted(DebugSettingsActivity::class.java)
        click(settings, "notification")
        openStarted(NotificationSettingsActivity::class.java)
        click(settings, "units")
        openStarted(UnitsSettingsActivity::class.java)
        click(settings, "widgets")
        openStarted(WidgetSettingsActivity::class.java)

        click(settings, "weather")
        val weather = openStarted(WeatherSettingsActivity::class.java)
        // The provider rows are plain views on the weather screen, not preferences, so they are
        // clicked directly.
        weather.findViewById<View>(R.id.current_provider_property).performClick()
        // the stub location has a weather station: choosing another source is asked first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper's queued tasks, so the dialog's answer has started the next screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        openStarted(CurrentWeatherSettingsActivity::class.java)
        weather.findViewById<View>(R.id.location_provider_property).performClick()
        openStarted(LocationWeatherSettingsActivity::class.java)

        // the subscription entry is offered to subscribers only (billing answers unpaid here);
        // the screen it opens manages the plan
        val manage = SubscriptionUtils.createManageIntent(settings)
        // The entry isn't shown to an unpaid user, so this screen is built from the manage intent
        // directly.
        val subscription = open(SubscriptionSettingsActivity::class.java, manage)
        assertNotNull(subscription.findViewById<View>(R.id.plan_list))
        program.stubs.stop()
    }
}
