package resource

/**
 * Where a resource is read from: a path in the app's assets.
 */
interface ResourceLocator {
    val path: String
}
