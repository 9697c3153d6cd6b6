package yo.activity

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.findText
import testutil.installManifestProviders
import testutil.pumpMainLooper
import testutil.startStubServers
import testutil.startTvSearch
import yo.host.HostApplication
import yo.tv.TvSearchFragment

/**
 * On a TV, the location search finds places by the typed text on the location server; the place
 * picked from the results is loaded and handed back to the caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvLocationSearchTest {
    @Test
    fun aPlaceFoundByTextIsReturned() {
        installManifestProviders()
        val stubs = startStubServers()
        val activity = startTvSearch()
        val fragment = activity.supportFragmentManager.findFragmentById(yo.app.R.id.search_fragment) as TvSearchFragment

        fragment.setSearchQuery("Berl", true)
        pumpMainLooper { findText(activity.window.decorView, "Berlin, Germany") != null }
        findText(activity.window.decorView, "Berlin, Germany")!!.performClick()
        pumpMainLooper { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("gn:2950159", result.getStringExtra("extraLocationId"))
        assertEquals("Berlin", result.getStringExtra("extraName"))
        stubs.stop()
    }
}
