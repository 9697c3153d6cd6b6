/*
 * Queries the search suggestion providers directly with content URIs, against stub servers. A
 * three-letter query returns rows whose text columns name the place and whose intent data is JSON
 * holding the row's id. Shorter queries return an empty cursor without any request, and an unknown
 * place returns one error row. On TV the global provider returns null. The TV flag is global
 * state, so it is reset after each test.
 */
package yo.host.ui.location.organizer

import android.app.SearchManager
import android.net.Uri
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.bridge.BuildFlags
import stubs.server.StubServers
import testutil.startStubServers

@RunWith(RobolectricTestRunner::class)
class LocationSuggestionProviderTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubServers()
    }

    @After
    fun tearDown() {
        stubs.stop()
        BuildFlags.isTv = false
    }

    /**
     * Builds the suggestion URI with the query as its last path segment, encoded so that spaces
     * and symbols survive.
     */
    private fun uri(text: String) = Uri.parse("content://yo.app.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text))

    @Test
    fun queryAnswersPlacesFromTheLocationServer() {
        val cursor = GlobalLocationSuggestionProvider().query(uri("Lond"), null, null, null, null)!!
        assertEquals(true, cursor.moveToFirst())
        assertEquals("London", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)))
        assertEquals("United Kingdom", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)))
        val data = JSONObject(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
        // The geoname_id in the intent data must equal column 0 of the same row.
        assertEquals(cursor.getString(0), data.getString("geoname_id"))
    }

    @Test
    fun queriesShorterThanThreeLettersAskNoServer() {
        // Compares the stub servers' request count before and after, so any request the query made
        // would show.
        val before = stubs.requestCount
        val cursor = LocationSuggestionProvider().query(uri("lo"), null, null, null, null)!!
        assertEquals(0, cursor.count)
        assertEquals(before, stubs.requestCount)
    }

    @Test
    fun unknownPlaceGivesOneErrorRow() {
        val cursor = LocationSuggestionProvider().query(uri("qqqzzz"), null, null, null, null)!!
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        assertEquals("error", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
    }

    @Test
    fun tvGetsNoSuggestions() {
        BuildFlags.isTv = true
        assertNull(GlobalLocationSuggestionProvider().query(uri("Lond"), null, null, null, null))
    }
}
