package access

/**
 * The kinds of runtime permission the app asks for.
 */
enum class PermissionType {
    LOCATION,
    STORAGE,
}
