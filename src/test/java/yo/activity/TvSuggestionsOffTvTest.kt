/*
 * Runs without the television qualifier and makes the same suggestion query as on a TV. The stub
 * servers are up, so a null cursor shows the provider refusing on a phone, not a failed server
 * call.
 */
package yo.activity

import android.app.SearchManager
import android.net.Uri
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.installManifestProviders
import testutil.startStubServers
import yo.host.HostApplication

/** On a phone, the TV suggestion provider serves nothing: TV suggestions are for a TV only. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class TvSuggestionsOffTvTest {
    @Test
    fun aPhoneGetsNoTvSuggestions() {
        installManifestProviders()
        val stubs = startStubServers()
        val uri = Uri.parse("content://yo.app.tv.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lond")

        // A null cursor from query is the provider answering nothing at all, not an empty result.
        assertNull(RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null))
        stubs.stop()
    }
}
