/*
 * Startup guide that shows TemperatureNotificationDialog on launch; when that dialog calls
 * requestPermission, it asks for POST_NOTIFICATIONS through the main fragment. The request is
 * recorded in GeneralOptions before it is made. The result callback refreshes the foreground
 * service, opens a notification settings dialog on denial and finishes the guide. Finishing
 * cancels any dialog still open.
 */
package app.feature

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import log.Log2
import app.dialog.NotificationPermissionDialog
import app.dialog.TopImageDialog
import app.host.startup.AppContext
import permission.PermissionGrant
import yo.lib.mp.model.options.GeneralOptions

class NotificationPermissionGuide(controller: StartupGuideController) : TimedLaunchController(controller) {
    private var dialog: TopImageDialog? = null

    private val permissionCallback: PermissionGrant = object : PermissionGrant {
        override fun onResult(grantResults: IntArray) {
            // An empty result array, as when the request is interrupted, finishes the guide
            // without updating anything.
            if (grantResults.isEmpty()) {
                finishGuide()
                return
            }
            // Only the first entry is read, matching the single permission requested.
            val value = grantResults[0]
            Log2.log("onPostNotificationPermissionCallback(), resultCode=" + value)
            AppContext.getInstance().foregroundService.update()
            if (value == PackageManager.PERMISSION_DENIED) {
                openNotificationSettings()
            }
            finishGuide()
        }
    }

    init {
        this.launchOnStart = true
    }

    fun requestPermission() {
        GeneralOptions.isNotificationPermissionRequested = true
        val mainFragment = (host as StartupGuideController).mainFragment
        mainFragment.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
    }

    private fun openNotificationSettings() {
        val activity = (host as StartupGuideController).mainFragment.requireActivity()
        NotificationPermissionDialog(activity).show()
    }

    override fun launch() {
        val context: Context = (host as StartupGuideController).mainFragment.requireContext()
        val myDialog = TemperatureNotificationDialog(context, this)
        myDialog.show()
        dialog = myDialog
    }

    override fun onFinished() {
        dialog?.cancel()
    }
}
