/*
 * Checks that the location search view model finds a place by name through a local stub server and
 * publishes the results. A one-letter query leaves the state at default, and a longer one switches
 * it to progress until results arrive. The test pumps the main looper for up to 10 seconds waiting
 * for the first list, after which the state must be back at default.
 */
package yo.location.ui.mp.search

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import testutil.startStubServers
import yo.location.ui.mp.search.state.SearchState

@RunWith(RobolectricTestRunner::class)
class LocationSearchViewModelTest {
    /**
     * Nullable because the servers are started inside the test; tearDown stops them only if they
     * were started.
     */
    private var stubs: StubServers? = null

    @After
    fun tearDown() {
        stubs?.stop()
    }

    @Test
    fun placeIsFoundByName() {
        stubs = startStubServers()
        val viewModel = LocationSearchViewModel()
        var found: List<LocationListItem>? = null
        viewModel.searchResults.addLambda { found = it }
        viewModel.onQueryChanged("l") // too short: nothing is asked
        assertEquals(SearchState.STATE_DEFAULT, viewModel.searchState.value)
        viewModel.onQueryChanged("lond")
        assertEquals(SearchState.STATE_PROGRESS, viewModel.searchState.value)
        val deadline = System.currentTimeMillis() + 10000
        while (found == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val first = found!!.first()
        assertEquals("London, United Kingdom", first.title)
        assertEquals("gn:2643743", first.locationId)
        assertEquals(SearchState.STATE_DEFAULT, viewModel.searchState.value)
    }
}
