package thumbnail

import android.net.Uri

/**
 * Reads thumbnail keys out of content URIs.
 */
object ThumbnailKeys {
    const val ORIGINAL = "original"
    const val CACHED = "cached"

    private val KINDS = listOf(ORIGINAL, CACHED)

    /**
     * The key of a URI whose first path segment is a thumbnail kind and that names a file after
     * it, else null.
     */
    fun parse(url: String): ThumbnailKey? {
        val segments = Uri.parse(url).pathSegments
        if (segments.size < 2) return null
        val kind = segments[0]
        if (kind !in KINDS) return null
        return ThumbnailKey(kind, segments[segments.size - 1])
    }

    /**
     * Like parse, with the kind anywhere in the path before the file name.
     */
    fun find(url: String): ThumbnailKey? {
        val segments = Uri.parse(url).pathSegments
        for (i in 0 until segments.size - 1) {
            if (segments[i] in KINDS) {
                return ThumbnailKey(segments[i], segments[segments.size - 1])
            }
        }
        return null
    }
}
