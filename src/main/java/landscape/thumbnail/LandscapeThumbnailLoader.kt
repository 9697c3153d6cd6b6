/*
 * Loads landscape thumbnails through Picasso and notifies listeners when they change.
 * loadThumbnail routes content-URL and local landscapes to loadFromUri, whose load error starts a
 * ThumbnailTask for the archive and later fires a ThumbnailReadyEvent on requestQueue. Other items
 * load from assets, and their completions are batched into one deferredQueue dispatch posted on
 * the app handler. setThumbnailSize must be called before any load. URLs gathered in pendingTags
 * are cancelled on dispose and invalidated in Picasso's cache by clearCache, which acts only while
 * the shared dispose timer is pending.
 */
package landscape.thumbnail

import android.content.Context
import android.net.Uri
import app.config.RenderFlag
import app.thumbnail.ThumbnailDefaults
import app.thumbnail.ThumbnailDimens
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import system.AppHolder
import core.Logger
import app.bridge.BuildFlags
import util.ListenerUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toEventListener
import rs.lib.mp.pixi.FloatPoint
import rs.lib.mp.task.Task2
import rs.lib.mp.event.Signal
import setup.Initializer
import timer.DelayTimer
import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class LandscapeThumbnailLoader(context: Context) {
    /**
     * Set by dispose; afterwards completions neither schedule notifications nor fire ready events.
     */
    private var disposed = false
    /**
     * Running ThumbnailTasks keyed by thumbnail URL; a second request for the same URL is ignored
     * until the first finishes.
     */
    private val activeTasks: MutableMap<String, Task2> = ConcurrentHashMap()

    /**
     * Receives a ThumbnailReadyEvent when an archive-generated thumbnail file is ready.
     */
    @JvmField
    var requestQueue: Signal<Any?> = Signal()

    /**
     * Dispatched with null once per batch of asset load completions.
     */
    @JvmField
    var deferredQueue: Signal<Any?> = Signal()

    private val handler = AppHolder.get().handler
    /**
     * URLs completed since the last flush; the first entry added triggers the post.
     */
    private val queuedUrls: MutableSet<String?> = HashSet()
    private val flushRunnable: Runnable = Runnable {
        this@LandscapeThumbnailLoader.flushQueue()
    }
    private var transformation: Transformation? = null
    private lateinit var thumbnailSize: FloatPoint

    @JvmField
    var placeholderRes: Int = ThumbnailDefaults.placeholder
    private var enabled: Boolean = true
    /**
     * Latest callback per asset URL; a repeated URL replaces the earlier one.
     */
    private val pendingCallbacks: MutableMap<String?, ThumbnailCallback?> = HashMap()
    /**
     * Serves both as Picasso tags for cancelling and as URIs to invalidate; loadThumbnail adds
     * each URL only once.
     */
    private val pendingTags: MutableList<String?> = ArrayList()

    /**
     * A loader created while the dispose timer is still pending cancels it and drops its
     * listeners, so Picasso's cache is kept.
     */
    init {
        disposeTimer?.let {
            Logger.info("LandscapeThumbnailLoader", "init: removing dispose timer")
            it.cancel()
            it.signal.clear()
            disposeTimer = null
        }
        context.getResources().getDimensionPixelSize(ThumbnailDimens.thumbnailSizeRes)
    }

    /**
     * Success and error both schedule a notification, so listeners refresh either way.
     */
    private inner class ThumbnailCallback(private val url: String?) : Callback {
        override fun onSuccess() {
            scheduleNotify(this.url)
        }

        override fun onError(e: Exception) {
            Logger.error("LandscapeThumbnailLoader", "download: onError " + this.url)
            scheduleNotify(this.url)
        }
    }

    fun getPicasso(): Picasso {
        return Picasso.get()
    }

    /**
     * Each URL is queued only once per flush. The flush is posted only when the set reaches exactly
     * one entry, so other completions do not post it again.
     */
    private fun scheduleNotify(url: String?) {
        if (this.disposed) {
            return
        }
        if (this.queuedUrls.contains(url)) {
            return
        }
        this.queuedUrls.add(url)
        if (1 != this.queuedUrls.size) {
            return
        }
        this.handler.post(this.flushRunnable)
    }

    /**
     * Clears the set first so that completions after this point post a new flush.
     */
    private fun flushQueue() {
        this.queuedUrls.clear()
        this.deferredQueue.dispatch(null)
    }

    private fun cancelPendingTags() {
        for (tag in pendingTags) {
            getPicasso().cancelTag(tag ?: continue)
        }
    }

    /**
     * Items without a thumbnail URL return at once. Content URLs and local landscapes go through
     * loadFromUri, remote ones are skipped while RenderFlag is on, and everything else loads from
     * assets.
     */
    protected fun loadThumbnail(index: Int, item: LandscapeItem, listener: ThumbnailRequester) {
        Initializer.ensureInitialized()
        val url = item.thumbnailUrl ?: return
        if (!this.pendingTags.contains(url)) {
            this.pendingTags.add(url)
        }
        if (LandscapeInfo.isContentUrl(item.url)) {
            loadFromUri(index, item, listener)
            return
        }
        val info = item.info
        if (info != null) {
            // A landscape with info but a null id throws IllegalStateException.
            if (LandscapeInfo.isLocal(info.id ?: error("Required value was null."))) {
                loadFromUri(index, item, listener)
                return
            }
        }
        if (RenderFlag.isEnabled() && LandscapeInfo.isRemote(item.url)) {
            return
        }
        loadAssetThumbnail(url, listener)
    }

    /**
     * Shows the placeholder and loads the existing thumbnail file. Success does nothing further,
     * and only a failed load starts generation from the archive.
     */
    private fun loadFromUri(
        index: Int,
        viewItem: LandscapeItem,
        requester: ThumbnailRequester
    ) {
        requester.showPlaceholder(placeholderRes)
        val callback: Callback = object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                this@LandscapeThumbnailLoader.createThumbnailFromArchive(index, viewItem)
            }
        }
        // thumbnailSize must already be set; a 120.6 x 80.4 size becomes a 121 x 80 center-cropped
        // request.
        val builder = getPicasso().load(viewItem.thumbnailUrl).centerCrop().resize(
            thumbnailSize.x.roundToInt(),
            thumbnailSize.y.roundToInt()
        ).placeholder(placeholderRes)
        requester.submit(builder, callback)
    }

    private fun loadAssetThumbnail(url: String, requester: ThumbnailRequester) {
        val callback = ThumbnailCallback(url)
        pendingCallbacks[url] = callback
        val picasso = getPicasso()
        requester.prepare()
        val builder = picasso
            .load(url.replace("assets://", "file:///android_asset/"))
            .tag(url)
            .centerCrop()
            .resize(
                thumbnailSize.x.roundToInt(),
                thumbnailSize.y.roundToInt()
            )
            .placeholder(placeholderRes)
        requester.submit(builder, callback)
    }

    fun setThumbnailSize(thumbnailSize: FloatPoint) {
        this.thumbnailSize = thumbnailSize
    }

    /**
     * Returns early when the item has no info or thumbnail URL, or when a task for that URL is
     * already running.
     */
    protected fun createThumbnailFromArchive(index: Int, viewItem: LandscapeItem) {
        Logger.info("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.url)
        Initializer.ensureInitialized()
        val info = viewItem.info ?: return
        val infoUrl: String = viewItem.thumbnailUrl ?: return
        if (activeTasks.containsKey(infoUrl)) {
            return
        }
        val thumbUrl = viewItem.thumbnailUrl ?: return

        val uri = if (info.localPath != null) {
            Uri.parse("file://" + info.localPath)
        } else {
            Uri.parse(info.id)
        }
        val task = ThumbnailTask(
            uri,
            thumbnailSize.x.roundToInt(),
            thumbnailSize.y.roundToInt(),
            info,
            thumbUrl.replace("file://", "")
        )
        // On finish the map entry is freed even when no file was produced. A new file URL joins
        // pendingTags so later cache clearing covers it, and the event fires only if the loader is
        // not disposed.
        task.onFinishSignal.addOnce(toEventListener { _: Event? ->
            activeTasks.remove(infoUrl)
            val thumbnailFile = task.thumbnailFile()
            if (thumbnailFile == null) {
                return@toEventListener
            }
            Logger.info("LandscapeThumbnailLoader", "onThumbFileReady: $thumbnailFile")
            if (!disposed) {
                pendingTags.add("file://" + thumbnailFile.absolutePath)
                requestQueue.dispatch(ThumbnailReadyEvent(index, viewItem))
            }
        })
        // Registered before start so a repeated call during the run is ignored.
        activeTasks[infoUrl] = task
        task.start()
    }

    fun setTransformation(transformation: Transformation?) {
        this.transformation = transformation
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Clears listeners on both signals and cancels tagged loads. With clearCache true, the cache
     * is invalidated only if a dispose timer is pending, since clearCache returns early otherwise.
     */
    fun dispose(clearCache: Boolean) {
        Initializer.ensureInitialized()
        disposed = true
        requestQueue.clear()
        deferredQueue.clear()
        cancelPendingTags()
        if (clearCache) {
            clearCache(getPicasso(), this.pendingTags)
        }
    }

    fun startDisposeTimer() {
        Logger.info("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        Initializer.ensureInitialized()
        // The delay is 10 minutes (600000 ms), or 10 seconds (10000 ms) when fastTimers is set.
        val unit = if (BuildFlags.fastTimers) TimeUnit.SECONDS else TimeUnit.MINUTES
        val timer = DelayTimer(unit.toMillis(10), 1)
        // The listener shares the live pendingTags list, so URLs added before it fires are
        // invalidated too.
        timer.signal.add(DisposeTimerListener(getPicasso(), pendingTags))
        timer.start()
        // Kept in the companion and shared by all loaders, so the next loader's init can cancel
        // it.
        disposeTimer = timer
    }

    protected class DisposeTimerListener(
        private val myPicasso: Picasso,
        private val myItems: MutableList<String?>
    ) : EventListener<Event> {
        override fun onEvent(e: Event) {
            clearCache(this.myPicasso, this.myItems)
        }
    }

    class ThumbnailReadyEvent(@JvmField var index: Int, @JvmField var viewItem: LandscapeItem) :
        Event()

    companion object {
        private var disposeTimer: DelayTimer? = null

        /**
         * Stops and forgets the timer, then invalidates each URL; with no timer pending it does
         * nothing beyond logging.
         */
        private fun clearCache(picasso: Picasso, items: MutableList<String?>) {
            Logger.info("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            val timerToStop = disposeTimer
            if (timerToStop == null) {
                return
            }
            timerToStop.stop()
            disposeTimer = null
            if (!items.isEmpty()) {
                ListenerUtils.applyToAll(items, InvalidateCacheTask(picasso))
            }
            Logger.info("LandscapeThumbnailLoader", "clearCache: finished")
        }

        class InvalidateCacheTask(private val picasso: Picasso) : ListenerUtils.ItemTask() {
            override fun run() {
                // item() is cast to String and parsed, and Picasso drops the memory-cached image
                // for that URI.
                picasso.invalidate(Uri.parse(item() as String))
            }
        }
    }
}
