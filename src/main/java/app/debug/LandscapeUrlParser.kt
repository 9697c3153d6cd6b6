/*
 * Splits a shared landscape URL into a landscape address and the comment id taken from its
 * fragment, and returns both in a LandscapeLink. A URL with no fragment, or with no path segment,
 * throws IllegalStateException.
 */
package app.debug

import android.net.Uri

object LandscapeUrlParser {

    internal fun parse(url: String): LandscapeLink {
        return parseLink(url)
    }

    private fun parseLink(url: String): LandscapeLink {
        val urlParse = Uri.parse(url)

        val link = LandscapeLink()

        // The fragment carries the comment id as "commento-<commentId>"
        link.commentId = urlParse.fragment?.let {
            // replace removes every occurrence of the marker, not only a leading one; a fragment
            // without the marker is kept whole.
            it.replace("commento-", "")
        } ?: throw IllegalStateException("Required value was null.")

        var parsedUrl = Uri.Builder()
                .scheme(urlParse.scheme)
                .authority(urlParse.authority)
                .path(urlParse.path)
                .build()

        link.url = parsedUrl.toString()

        val thumbId = parsedUrl.lastPathSegment ?: throw IllegalStateException("Required value was null.")
        // A non-numeric last segment is turned into a "com.yowindow." landscape id
        try {
            // For a numeric segment such as "634", the rebuilt URL stays as link.url.
            val landscapeId = thumbId.toInt()
        } catch (e: NumberFormatException) {
            link.url = "com.yowindow." + thumbId
        }

        return link
    }
}
