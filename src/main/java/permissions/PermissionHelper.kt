package permissions

import android.app.Activity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import permission.PermissionGrant

/**
 * Asks the system for runtime permissions on behalf of an activity or a fragment and hands each
 * answer to the callback of its request code. The owner passes its onRequestPermissionsResult
 * calls on to [handleResult].
 */
class PermissionHelper private constructor(
    private var ownerActivity: Activity?,
    private var fragment: Fragment?,
) {
    constructor(activity: Activity) : this(activity, null)

    constructor(fragment: Fragment) : this(null, fragment)

    private val registered = mutableMapOf<Int, PermissionGrant>()
    private val pending = mutableMapOf<Int, PermissionGrant>()

    val activity: Activity
        get() = ownerActivity ?: checkNotNull(fragment).requireActivity()

    /** Keeps [callback] for every later request under [requestCode]. */
    fun register(requestCode: Int, callback: PermissionGrant) {
        registered[requestCode] = callback
    }

    /** Asks again under a code given to [register] before. */
    fun request(requestCode: Int, permissions: Array<String>) {
        requestPermissions(requestCode, permissions, checkNotNull(registered[requestCode]) { "No callback for $requestCode" })
    }

    fun requestPermissions(requestCode: Int, permissions: Array<out String>, callback: PermissionGrant) {
        pending[requestCode] = callback
        val f = fragment
        if (f != null) {
            @Suppress("DEPRECATION")
            f.requestPermissions(permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(checkNotNull(ownerActivity), permissions, requestCode)
        }
    }

    fun isRequestPending(requestCode: Int): Boolean = pending.containsKey(requestCode)

    /** Whether [register] gave a callback for [requestCode]. */
    fun isRegistered(requestCode: Int): Boolean = registered.containsKey(requestCode)

    /** Hands the answer to the request's callback; the request is then no longer pending. */
    fun handleResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = pending.remove(requestCode) ?: return
        callback.onResult(grantResults)
    }

    /** Drops the owner and every callback; answers arriving later go nowhere. */
    fun dispose() {
        pending.clear()
        registered.clear()
        ownerActivity = null
        fragment = null
    }
}
