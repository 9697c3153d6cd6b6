/*
 * Queries the yo.app.tv.search provider with the suggest path and the typed text as the last
 * segment, then reads the first row. The row's display text must be the place name. Its intent
 * data is a JSON object whose geoname_id identifies London.
 */
package yo.activity

import android.app.SearchManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.installManifestProviders
import testutil.startStubServers
import yo.host.HostApplication

/**
 * On a TV, the system's search asks the TV suggestion provider (the manifest's
 * yo.app.tv.search) for places as the name is typed; each suggestion opens the place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvSuggestionProviderTest {
    @Test
    fun typedTextGivesPlaceSuggestions() {
        installManifestProviders()
        val stubs = startStubServers()
        val uri = Uri.parse("content://yo.app.tv.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lond")

        // The !! fails the test at once if the provider returns no cursor.
        val cursor = RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!

        assertEquals(true, cursor.moveToFirst())
        assertEquals("London", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
        val data = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
        // The intent data is a JSON string, not a URI, so it is parsed with JSONObject.
        assertEquals("2643743", org.json.JSONObject(data).getString("geoname_id"))
        stubs.stop()
    }
}
