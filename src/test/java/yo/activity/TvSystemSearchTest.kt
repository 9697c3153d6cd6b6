package yo.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * On a TV, a place is changed through the system's search: it asks the provider that the TV
 * activity's searchable names, and the picked row comes back to the running activity as a view
 * intent (paused, and stopped while the search covered it), which opens the place on the TV screen
 * once the activity resumes (loading its info first when it isn't known); a place the server
 * doesn't know, the data "error" and an entry with no id leave the screen as it was.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvSystemSearchTest {
    @Test
    fun aPlacePickedInTheSystemSearchOpensOnTheTvScreen() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        program.pickLandscapeByRemote(NativeLandscapeIds.STATION)
        program.pump { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().cancel()
        fun shown(): Pair<String?, String?> {
            var shown: Pair<String?, String?> = Pair(null, null)
            program.onGlThread {
                val landscape = program.win.glView.screen.landscape
                shown = Pair(program.win.glModel.location.resolvedId, landscape.info?.id.takeIf { landscape.isAttached() && landscape.isPlay() })
            }
            return shown
        }
        program.pump { shown().second == NativeLandscapeIds.STATION }

        // the system's search asks the provider that the searchable of the TV activity names
        val context = RuntimeEnvironment.getApplication()
        val main = context.packageManager.getActivityInfo(ComponentName(context, MainActivity::class.java), PackageManager.GET_META_DATA)
        val searchable = context.resources.getXml(main.metaData.getInt("android.app.searchable"))
        while (searchable.next() != XmlPullParser.START_TAG) continue
        val authority = searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority")
        fun row(typed: String): String {
            val uri = Uri.parse("content://$authority/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed))
            return context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
                assertTrue("no row for $typed", cursor.moveToFirst())
                cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
            }
        }
        // handed to the running activity as Android does: paused first, and stopped too when the search covered it
        fun pick(data: String, stopped: Boolean = false) {
            program.controller.pause()
            if (stopped) program.controller.stop()
            program.controller.newIntent(Intent(Intent.ACTION_VIEW).setData(Uri.parse(data)))
            if (stopped) program.controller.restart()
            program.controller.resume()
        }

        // the place shows once the window and the location manager have it, with its weather
        fun opened(id: String, landscapeId: String) =
            shown() == Pair(id, landscapeId) && YoModel.locationManager.selectedId == id && program.win.glModel.momentModel.weather.have
        // Tokyo's info is known from the start, Sydney's is loaded first
        pick(row("Toky"))
        program.pump { opened("gn:1850147", NativeLandscapeIds.ORIENTAL) }
        assertTrue(opened("gn:1850147", NativeLandscapeIds.ORIENTAL))

        pick(row("Sydn"), stopped = true)
        program.pump { opened("gn:2147714", NativeLandscapeIds.VILLAGE) }
        assertTrue(opened("gn:2147714", NativeLandscapeIds.VILLAGE))

        pick(row("Oxfo"))
        program.pump { opened("gn:2640729", NativeLandscapeIds.STATION) }
        assertTrue(opened("gn:2640729", NativeLandscapeIds.STATION))

        // unknown places leave the screen as it was, and it plays on
        for (data in listOf("{\"geoname_id\":\"9999999\"}", "error", "{\"name\":\"Nowhere\"}")) pick(data)
        var frames = 0
        program.pump { ++frames > 30 }
        assertTrue(opened("gn:2640729", NativeLandscapeIds.STATION))
        program.stubs.stop()
    }
}
