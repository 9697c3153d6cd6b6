/*
 * Wraps Android Base64 and Uri helpers. decodeBase64 returns null instead of throwing on bad
 * input, and getFileName throws when the URI has no path segment.
 */
package app.config

import android.net.Uri
import android.util.Base64

object UrlUtils {

    fun decodeBase64(value: String): ByteArray? {
        try {
            return Base64.decode(value, Base64.DEFAULT)
        } catch (e: Exception) {
            return null
        }
    }

    fun encodeUrl(value: String): String {
        return Uri.encode(value)
    }

    fun getFileName(uri: String): String {
        return Uri.parse(uri).lastPathSegment
            ?: throw IllegalStateException("Required value was null.")
    }
}
