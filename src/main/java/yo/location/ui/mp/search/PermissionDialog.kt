/*
 * Checks for the coarse location permission before "use current location" starts. If it is already
 * granted, the view model's useGeoLocation runs at once; otherwise a message is shown whose OK
 * asks the fragment to request the permission under REQUEST_CODE, and whose Cancel only closes it.
 */
package yo.location.ui.mp.search

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import i18n.Strings

/**
 * Asks for the location permission before "Use current location"; when it is already granted the
 * view model goes on at once.
 */
class PermissionDialog(private val fragment: LocationSearchFragment, private val activity: Activity) {
    fun show() {
        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            fragment.getViewModel().useGeoLocation()
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(Strings.get("Location access required"))
            .setPositiveButton(Strings.get("OK")) { _, _ ->
                fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE)
            }
            .setNegativeButton(Strings.get("Cancel"), null)
            .show()
    }

    companion object {
        /**
         * The request code that the permission request is made with; the result comes back to the
         * fragment under it.
         */
        const val REQUEST_CODE = 11
    }
}
