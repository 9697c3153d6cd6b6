/*
 * Looks up the system permission that stands for a PermissionType and asks whether the app's
 * context holds it, answering only GRANTED or DENIED.
 */
package platform

import access.PermissionType
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import system.AppHolder

/** Whether the app holds a permission. */
class Permissions {
    enum class Status {
        GRANTED,
        DENIED,
    }

    companion object {
        @JvmStatic
        fun getStatus(type: PermissionType): Status {
            // Location is checked through the coarse permission alone; the storage branch returns
            // early on newer systems.
            val permission = when (type) {
                PermissionType.LOCATION -> Manifest.permission.ACCESS_COARSE_LOCATION
                // From Android 10 on the app's own storage needs no permission.
                PermissionType.STORAGE -> if (Build.VERSION.SDK_INT >= 29) return Status.GRANTED else Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
            // The check runs against the context AppHolder holds.
            val context = AppHolder.get().context
            return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) Status.GRANTED else Status.DENIED
        }
    }
}
