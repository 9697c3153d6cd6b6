package yo.activity

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import app.feature.NotificationPermissionGuide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.fixHomeAndFinishTutorials
import testutil.findText
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * With the home chosen and the tutorials done but notifications off, the main screen explains
 * the status bar temperature and, once the user goes on, asks for the notification permission;
 * a refusal shows the notice that leads to the app's notification settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationPermissionGuideTest {
    @Test
    fun notificationsOffAtStartExplainThenAskForThePermission() {
        val first = ProgramStart()
        fixHomeAndFinishTutorials()
        YoModel.options.apply()
        first.controller.pause().stop().destroy()
        first.stubs.stop()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        val program = ProgramStart()
        assertTrue(program.win.guideController.currentGuide is NotificationPermissionGuide)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Temperature in Status Bar", dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<Button>(R.id.button).performClick()
        program.pump { shadowOf(program.activity).lastRequestedPermission != null }
        val asked = shadowOf(program.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        assertTrue(GeneralOptions.isNotificationPermissionRequested)

        program.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        program.pump { ShadowDialog.getLatestDialog() != dialog }
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "Open Settings"))
        assertTrue(program.win.guideController.currentGuide !is NotificationPermissionGuide)
        program.stubs.stop()
    }
}
