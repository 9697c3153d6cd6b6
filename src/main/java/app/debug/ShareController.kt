package app.debug

import android.graphics.Bitmap
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import links.LinkResult

/**
 * Shares the main screen: short links for the links it shares, and the tasks that hand a captured
 * bitmap or a finished load back to the share flow.
 * The hosted link shortener is out of reach here: a plain stand-in keeps the links it made in
 * memory and resolves only those.
 */
class ShareController {
    /**
     * Waits for a bitmap of the screen; a cancelled task takes none.
     */
    class BitmapTask(private val onBitmap: (Bitmap) -> Unit) {
        @Volatile
        var isCancelled = false
            private set

        fun cancel() {
            isCancelled = true
        }

        fun deliverBitmap(bitmap: Bitmap) {
            onBitmap(bitmap)
        }
    }

    class Loader {
        /**
         * Waits for a load to finish; a cancelled task is never done.
         */
        class LoadTask(private val onDone: () -> Unit) {
            @Volatile
            var isCancelled = false
                private set
            var isDone = false
                private set

            fun cancel() {
                isCancelled = true
            }

            fun done() {
                isDone = true
                onDone()
            }
        }
    }

    class ShortLink(val shortLink: Uri)

    private val links = HashMap<String, String>()

    /**
     * The short link for [link], the same one each time it is asked for.
     */
    @Synchronized
    fun shorten(link: String): Task<ShortLink> {
        val key = Integer.toHexString(link.hashCode())
        val shortLink = SHORT_LINK_PREFIX + key
        links[shortLink] = link
        return Tasks.forResult(ShortLink(Uri.parse(shortLink)))
    }

    /**
     * The link that a short link made here stands for; null for any other url.
     */
    @Synchronized
    fun resolveLink(url: String): LinkResult = LinkResult(links[url])

    companion object {
        private const val SHORT_LINK_PREFIX = "https://link.example/l/"

        @JvmField
        val instance = ShareController()

        fun createShortLinkTask(link: String): Task<ShortLink> = instance.shorten(link)
    }
}
