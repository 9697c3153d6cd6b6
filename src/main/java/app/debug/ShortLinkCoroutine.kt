package app.debug

import android.net.Uri
import core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import yo.host.worker.BackgroundExecutors

internal class ShortLinkCoroutine(private val link: String) : suspend (CoroutineScope) -> Uri? {
    override suspend fun invoke(scope: CoroutineScope): Uri? {
        var uri: Uri? = null
        // A channel of one, so receive suspends until the completion listener sends, and a send
        // made before the receive is kept.
        val completion = Channel<Unit>(1)
        val task = ShareController.createShortLinkTask(link)
        // Suspend until the link task reports completion
        task.addOnCompleteListener(BackgroundExecutors.executor()) { completion.trySend(Unit).isSuccess }
        completion.receive()
        try {
            // Reading the result throws when the task failed; the error is logged and null is
            // returned.
            uri = task.result.shortLink
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return uri
    }
}
