package location

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import system.AppHolder

/**
 * The runtime permissions that geolocation needs: fine and coarse location in the foreground,
 * and from Android 10 background location.
 */
object LocationPermissions {
    private val foreground = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Background location works once the foreground permission is held. */
    @JvmField
    val backgroundSupport = BackgroundSupport()

    class BackgroundSupport {
        fun isSupported(): Boolean = isGranted()
    }

    /** The foreground permissions, fine location first. */
    @JvmStatic
    fun permissions(): Array<String> = foreground.copyOf()

    /** The foreground permissions and, from Android 10, the background one last. */
    @JvmStatic
    fun locationPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            foreground + Manifest.permission.ACCESS_BACKGROUND_LOCATION
        } else {
            permissions()
        }

    /** The answer to a request made with fine location first grants fine location. */
    @JvmStatic
    fun grantedFineLocation(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

    /** Fine or approximate location is allowed now. */
    @JvmStatic
    fun isGranted(): Boolean {
        val context = AppHolder.get().context
        return foreground.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /** The answer to a location request allows fine or approximate location. */
    @JvmStatic
    fun isGranted(grantResults: IntArray): Boolean = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
}
