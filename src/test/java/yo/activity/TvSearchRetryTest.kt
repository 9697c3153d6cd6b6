/*
 * Checks that a two-letter query reaches no server and leaves the results empty. A search is then
 * sent while the stub server is down, which yields the error row. The stubs are restarted on the
 * same port and the row is clicked, and the test expects the results after a single request.
 */
package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServers
import testutil.findText
import testutil.installManifestProviders
import testutil.pumpMainLooper
import testutil.startStubServers
import testutil.startTvSearch
import yo.app.R
import yo.host.HostApplication
import yo.tv.TvSearchFragment

/**
 * The TV location search: a text shorter than 3 letters asks no server; when the location server
 * can't be reached, the results say so, and a click on that row searches again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvSearchRetryTest {
    @Test
    fun aFailedSearchIsRetriedFromItsErrorRow() {
        installManifestProviders()
        // Starting and at once stopping frees a port nothing listens on, so the search below
        // fails. Keeping the number lets StubServers.start(port) bring a server back at the same
        // address.
        val port = startStubServers().let { it.stop(); it.port }
        val activity = startTvSearch()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment
        val root = activity.window.decorView

        // "Lo" is below the three-letter minimum, so no search starts and the adapter stays at
        // size 0.
        assertEquals(false, fragment.onQueryTextChange("Lo"))
        assertEquals(0, fragment.resultsAdapter.size())

        fragment.setSearchQuery("Lond", true)
        val errorRow = "Network error. Click to try again."
        pumpMainLooper { findText(root, errorRow) != null }
        val stubs = StubServers.start(port)
        findText(root, errorRow)!!.performClick()
        pumpMainLooper { findText(root, "London, United Kingdom") != null }
        assertNotNull(findText(root, "London, United Kingdom"))
        // The restarted server counts only its own requests, so 1 means the click sent exactly one
        // search.
        assertEquals(1, stubs.requestCount)
        stubs.stop()
    }
}
