/*
 * Opens the store from the main fragment and takes the intent that this started. Robolectric only
 * records started activities and does not run them, so the test builds the subscription screen
 * itself from that intent. Once the restore entry is visible, a tap on it must start the purchase
 * info activity.
 */
package yo.activity

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import purchaseinfo.PurchaseInfoActivity
import testutil.ProgramStart
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.host.HostApplication

/** In the free edition the subscription screen's "Restore purchases" shows the purchase info screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RestorePurchasesTest {
    @Test
    fun restoreShowsThePurchaseInfo() {
        val program = ProgramStart()
        program.fragment.openStore()
        val intent = shadowOf(program.activity).nextStartedActivity
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get()
        val restore = screen.findViewById<View>(R.id.restore_purchases)
        // The restore entry may be hidden at first; the wait polls until it shows.
        program.pump { restore.visibility == View.VISIBLE }
        restore.performClick()
        assertEquals(PurchaseInfoActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        program.stubs.stop()
    }
}
