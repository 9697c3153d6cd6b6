package locator

import resource.ResourceLocator

/**
 * A resource at a path in the app's assets.
 */
class PathLocator(override val path: String) : ResourceLocator {
    override fun toString(): String = "PathLocator(path=$path)"
}
