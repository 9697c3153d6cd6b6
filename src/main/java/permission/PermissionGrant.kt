package permission

/**
 * Receives the system's answer to a permission request, one entry per requested permission
 * (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED); empty when the request was cancelled.
 */
interface PermissionGrant {
    fun onResult(grantResults: IntArray)
}
