package yo.activity

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.host.HostApplication

/**
 * The main window's store entry opens the subscription screen, which lists the year, the month
 * and the lifetime licence; the stand-in store has no products, so nothing can be bought.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SubscriptionScreenTest {
    @Test
    fun theStoreEntryListsThePeriods() {
        val program = ProgramStart()
        program.fragment.openStore()
        val intent = shadowOf(program.activity).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get()
        program.pump { screen.findViewById<ViewGroup>(R.id.variants)?.childCount ?: 0 > 0 }
        val rows = screen.findViewById<ViewGroup>(R.id.variants)
        val periods = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.duration).text.toString() }
        assertEquals(listOf("1 Year", "1 Month", "Lifetime"), periods)
        assertFalse(screen.findViewById<TextView>(R.id.button).isEnabled)
        program.stubs.stop()
    }
}
