package files

import android.net.Uri
import android.provider.DocumentsContract

/**
 * Uri helpers for the shared storage's document provider.
 */
object UriUtils {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /** The root uri of a shared storage volume, e.g. "primary". */
    @JvmStatic
    fun toUri(rootId: String): Uri = DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, rootId)
}
