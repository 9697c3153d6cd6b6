package yo.activity

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.openLandscapeCard
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.host.HostApplication

/**
 * On the free licence the card of a locked landscape offers to unlock it instead of opening it,
 * with a rewarded video beside; its unlock button opens the purchase screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCardUnlockTest {
    @Test
    fun aLockedLandscapesCardOpensThePurchaseScreen() {
        val program = ProgramStart()
        val card = openLandscapeCard(program, "com.yowindow.seaside", locked = true)
        val unlock = card.findViewById<TextView>(R.id.edit_button)
        program.pump { unlock.visibility == View.VISIBLE }
        assertEquals(View.GONE, card.findViewById<View>(R.id.open_button).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.unlock_section).visibility)

        unlock.performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(card).nextStartedActivity.component?.className)
        program.stubs.stop()
    }
}
