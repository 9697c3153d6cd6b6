package yo.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.activity.permission.LocationPermissionRationaleActivity
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationPermissionRationaleTest {
    @Test
    fun theSystemsPermissionUsageIntentOpensTheLocationRationale() {
        val program = ProgramStart()
        // what the system's permission screen sends for the location group
        val intent = Intent("android.intent.action.VIEW_PERMISSION_USAGE")
            .putExtra("android.intent.extra.PERMISSION_GROUP_NAME", "android.permission-group.LOCATION")
        val app = RuntimeEnvironment.getApplication()
        val resolved = app.packageManager.resolveActivity(intent, 0)
        assertEquals(LocationPermissionRationaleActivity::class.java.name, resolved?.activityInfo?.name)

        val screen = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        program.pump { screen.isContentCreated }
        val title = screen.findViewById<TextView>(R.id.text1)
        assertEquals("Get accurate weather forecast right for your location.", title.text.toString())
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.text2).visibility)
        program.stubs.stop()
    }
}
