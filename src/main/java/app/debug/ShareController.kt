package app.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.FileProvider
import app.services.Services
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import core.Clock
import coroutine.ScopeContexts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import links.LinkResult
import yo.lib.mp.model.StoreUtil
import java.io.File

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
    private val scope = CoroutineScope(ScopeContexts.base + Dispatchers.IO)

    /**
     * Shares the screen of [activity]: its picture, saved where the app's file provider serves it,
     * and [text] followed by a short link to the app's download page. [onShare] gets the send
     * intent once both are made.
     */
    fun share(activity: Activity, text: String, onShare: (Intent) -> Unit) {
        val file = File(File(activity.externalCacheDir, "share"), "screen.png")
        val link = StoreUtil.getShortDownloadFreeUrl()
        var shortLink: Uri? = null
        val load = Loader.LoadTask { onShare(createIntent(activity, file, "$text ${shortLink ?: link}".trim())) }
        val bitmapTask = BitmapTask { bitmap ->
            scope.launch {
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shortLink = ShortLinkCoroutine(link)(this)
                Clock.mainThread().post(CompletionAction(load)::invoke)
            }
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        Clock.mainThread().post(BitmapDelivery(bitmapTask, bitmap)::invoke)
    }

    private fun createIntent(context: Context, file: File, text: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, Services.fileProviderAuthority, file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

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
