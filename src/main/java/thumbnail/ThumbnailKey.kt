package thumbnail

/**
 * A landscape thumbnail named by a content URI of the form .../<kind>/.../<name>: value is the
 * kind ("original" photo or "cached" copy), name the file name at the end of the path.
 */
class ThumbnailKey(val value: String, val name: String) {
    fun isCached(): Boolean = value == ThumbnailKeys.CACHED

    fun isOriginal(): Boolean = value == ThumbnailKeys.ORIGINAL

    override fun toString(): String = "$value/$name"
}
