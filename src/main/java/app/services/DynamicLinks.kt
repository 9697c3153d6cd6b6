package app.services

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import links.LinkResult

/**
 * Resolves a shared short link to the link it stands for.
 */
interface DynamicLinks {
    fun getLink(url: String): LinkResult

    /**
     * A short link that opens the landscape [landscapeId]. The hosted link service is out of reach
     * here: by default it completes with null and the sharer falls back to the store url.
     */
    fun createLink(landscapeId: String): Deferred<Uri?> = CompletableDeferred<Uri?>(value = null)
}
