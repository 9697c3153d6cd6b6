package yo.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.host.HostApplication

/**
 * In the free edition the main window asks for a banner; the stand-in network has no ad, so the
 * banner area keeps its "Remove ads" entry, which opens the subscription screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class BannerNoAdTest {
    @Test
    fun withNoAdTheBannerAreaOffersToRemoveAds() {
        val program = ProgramStart()
        val ads = program.activity.findViewById<ViewGroup>(R.id.ads_container)
        assertEquals(View.VISIBLE, ads.visibility)
        val stub = ads.findViewById<View>(R.id.stub)
        assertEquals(View.VISIBLE, stub.visibility)
        assertEquals("Remove ads", ads.findViewById<TextView>(R.id.ads_remove_text).text.toString())

        stub.performClick()
        val started = shadowOf(program.activity).nextStartedActivity ?: shadowOf(program.activity.application).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, started.component?.className)
        program.stubs.stop()
    }
}
