package status

import platform.Permissions

object PermissionResults {
    /** A permission that is not held yet has to be asked for. */
    @JvmStatic
    fun needsRequest(status: Permissions.Status): Boolean = status != Permissions.Status.GRANTED
}
