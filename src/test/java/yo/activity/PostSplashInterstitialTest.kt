package yo.activity

import android.widget.TextView
import core.RemoteConfigSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import time.TimeUtils
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings

/**
 * In the free edition, with the config's post-splash interstitial on, the window's start asks for
 * the native splash ad; the stand-in network has none, so the interstitial is the app's own offer
 * of a paid feature, and its display is stamped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PostSplashInterstitialTest {
    @Test
    fun withNoNativeAdTheStartShowsThePaidFeatureOffer() {
        (YoModel.remoteConfig.service as RemoteConfigSource.Default).put("show_post_splash_interstitial", "true")
        val program = ProgramStart()
        val titles = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }
        assertTrue(titles.toString(), titles.single() in listOf("No advertising", "All landscapes available", "Forecast in notification area"))
        assertFalse(program.win.splashAdPending)
        assertFalse(TimeUtils.isUnset(AdsSettings.INSTANCE.psiDisplayTimestamp))
        program.stubs.stop()
    }
}
