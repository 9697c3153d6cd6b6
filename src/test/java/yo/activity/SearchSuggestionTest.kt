/*
 * Checks search in two halves. First, the main activity's manifest metadata must point to the
 * location searchable config. Second, "Lond" is queried through the suggestion content provider:
 * the first row's text must be "London", and its intent data is sent back to the activity as a
 * view intent. The location must then resolve to the id checked at the end.
 */
package yo.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SearchSuggestionTest {
    @Test
    fun theSystemSearchSuggestsAPlaceThatOpensOnTheMainScreen() {
        val program = ProgramStart()
        val context = RuntimeEnvironment.getApplication()
        // the system search finds the app's searchable and its suggestion authority in the manifest
        val main = context.packageManager.getActivityInfo(ComponentName(context, MainActivity::class.java), PackageManager.GET_META_DATA)
        assertEquals(R.xml.location_searchable, main.metaData.getInt("android.app.searchable"))
        // The URI follows the system search layout: the authority, then the suggest query path,
        // then the encoded typed text.
        val uri = Uri.parse("content://yo.app.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode("Lond"))
        // use closes the cursor even if an assertion fails, and the block's last value, the intent
        // data string, becomes data. The !! fails if the provider returns no cursor.
        val data = context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            cursor.moveToFirst()
            assertEquals("London", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
            cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
        }

        // the picked suggestion comes to the app as a view intent with the place's entry
        program.controller.newIntent(Intent(Intent.ACTION_VIEW).setData(Uri.parse(data)))
        // Handling the new intent takes some frames, so the test waits for the resolved id before
        // asserting it.
        program.pump { program.win.glModel.location.resolvedId == "gn:2643743" }
        assertEquals("gn:2643743", program.win.glModel.location.resolvedId)
        program.stubs.stop()
    }
}
