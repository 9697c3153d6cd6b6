/*
 * Builds a landscape's thumbnail file name, ending in ".thumb_new2": a content-URL id with no
 * local path is named from its key and hashed URI, or its last path segment, in hex; otherwise the
 * local file's name is used.
 */
package app.thumbnail

import android.net.Uri
import thumbnail.ThumbnailKeys
import rs.lib.mp.file.FileEntry
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNamer {

    fun thumbnailFileName(info: LandscapeInfo): String {
        val path = info.localPath
        if (path == null && LandscapeInfo.isContentUrl(info.id)) {
            val uri = Uri.parse(info.id)
            return buildString {
                ThumbnailKeys.find(uri.toString())?.let {
                    append(it.value).append("_")
                    // A negative hashCode keeps its "-" sign, which toHex writes as "2d".
                    append(uri.hashCode().toString().toHex())
                } ?: append(checkNotNull(uri.lastPathSegment).toHex())
                append(".thumb_new2")
            }
        }
        // Throws IllegalStateException when there is no local path and the id is not a content
        // URL.
        return FileEntry(checkNotNull(path)).name + ".thumb_new2"
    }

    // Hex of each UTF-8 byte, written without zero padding
    fun String.toHex(): String = buildString {
        for (b in toByteArray()) {
            append(String.format("%x", b))
        }
    }
}
