/*
 * Drives the ongoing notification through the notification settings' "show" switch. The program's
 * start queues the notification service, and startOngoingNotification runs that request and
 * returns a getter for the notification it currently posts. Each click on the switch is then
 * checked against that getter and against the service's state. Order matters: the stopped service
 * is destroyed before the second click, and that click's new start request needs its own
 * startOngoingNotification.
 */
package yo.activity

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.startOngoingNotification
import yo.host.HostApplication
import yo.host.ui.options.NotificationSettingsActivity

/**
 * The notification settings' "show" switch: turned off, the ongoing notification goes and its
 * service stops; turned on again, the service starts again and posts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OngoingNotificationSwitchTest {
    @Test
    fun turningTheNotificationOffRemovesItAndStopsItsServiceAndOnBringsItBack() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        // checkNotNull fails the test at once if the start did not request the service; the
        // returned function is called again at each check, so it sees whatever is posted at that
        // moment.
        val notification = startOngoingNotification(checkNotNull(shadowOf(app).nextStartedService))
        program.pump { notification() != null }
        assertNotNull(notification())

        // setup() carries the activity through create, start and resume, so its single preference
        // fragment is attached before it is searched for the "show" key.
        val settings = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        val show = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
            .findPreference<SwitchPreferenceCompat>("show")!!
        show.performClick()
        // Asserted without pumping, so the notification must already be gone when performClick
        // returns.
        assertNull(notification())
        assertTrue(shadowOf(notification.service.get()).isStoppedBySelf)
        // Android destroys the service that stopped itself
        notification.service.destroy()

        show.performClick()
        // The second click queues a fresh service start; the old handle belongs to the destroyed
        // service, so the new request is run and watched through its own getter.
        val again = startOngoingNotification(checkNotNull(shadowOf(app).nextStartedService))
        program.pump { again() != null }
        assertNotNull(again())
        program.stubs.stop()
    }
}
