/*
 * Drives a cover screen for one landscape item: it reads the item from screen arguments, picks
 * cover and thumbnail URIs by the kind of landscape id, and passes them to callbacks the view
 * assigns. isLoading guards against overlapping loads. An item update that arrives during a load
 * sets isReloadPending, and onCoverLoaded then starts the deferred load. Manifest data comes from
 * LandscapeInfoCollection or from a single LandscapeManifestLoadTask, and it fills photoAuthor,
 * hasNightView and the photo callback. onCleared cancels that task and clears every value event.
 */
package app.cover

import app.config.UrlUtils
import log.Log2
import setup.Initializer
import screen.ScreenArgs
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.event.toEventListener
import rs.lib.mp.file.FileEntry
import items.LandscapeItem
import viewmodel.BaseViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel : BaseViewModel() {
    /**
     * Set when an item update arrives during a load, and cleared by onViewCreated and by each
     * start of loadCover.
     */
    private var isReloadPending = false
    /**
     * Non-null only while a manifest load runs, so startManifestLoad never starts a second one.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Assigned only when a manifest gives a non-empty photo author; until then runPhotoCallback
     * does nothing.
     */
    private var photoCallback: (() -> Unit)? = null

    lateinit var landscapeItem: LandscapeItem
        private set

    val isLoading: ValueEvent<Boolean> = ValueEvent(false)
    val isChecking: ValueEvent<Boolean> = ValueEvent(false)

    @JvmField
    val photoAuthor: ValueEvent<CharSequence?> = ValueEvent(null)
    @JvmField
    val hasNightView: ValueEvent<Boolean> = ValueEvent(false)

    /**
     * These lateinit callbacks must be set before onViewCreated, because loadCover calls them and
     * reading an unset one throws.
     */
    lateinit var onLoadThumbnail: (uri: String) -> Unit
    lateinit var onLoadCover: (uri: String) -> Unit
    lateinit var onLoadCoverForItem: (landscapeItem: LandscapeItem) -> Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (id: String) -> String
    lateinit var onOpenUrl: (url: String) -> Unit

    override fun onCleared() {
        cancelManifestLoad()
        isLoading.clear2()
        isChecking.clear2()
        photoAuthor.clear2()
        hasNightView.clear2()
    }

    fun runPhotoCallback() {
        photoCallback?.invoke()
    }

    fun onViewCreated(args: ScreenArgs) {
        // Info from the collection replaces whatever the parsed item carried.
        val landscapeItem = LandscapeItem.fromArgs(args.getString("item"))
        LandscapeInfoCollection.get(landscapeItem.id)?.let {
            landscapeItem.landscapeInfo = it
        }

        this.landscapeItem = landscapeItem

        Log2.log(TAG, "onViewCreated: item=${this.landscapeItem}")

        check (!this.landscapeItem.isDisposed)
        // If the view is created again while a load is still marked as running, no second load
        // starts; loadCover's check would throw.
        if (isLoading.value) return

        isReloadPending = false

        loadCover()
    }

    fun setIsLoading(isLoading: Boolean) {
        if (isLoading != this.isLoading.value) {
            this.isLoading.value = isLoading
            Log2.log(TAG, "setIsLoading: $isLoading")
        }
    }

    fun cancelLoad() {
        cancelManifestLoad()
    }

    fun onLandscapeInfoLoaded(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    fun loadCoverForItem() {
        check(!isChecking.value)
        onLoadCoverForItem(landscapeItem)
    }

    fun onCoverLoaded() {
        Log2.log(TAG, "onCoverLoaded: isReloadPending=${isReloadPending}")
        // The view must call setIsLoading(false) before this, or the pending reload fails
        // loadCover's "Already loading" check.
        if (isReloadPending) {
            loadCover()
        }
    }

    fun onItemUpdated(landscapeItem: LandscapeItem) {
        Log2.log(TAG, "onItemUpdated: item=${landscapeItem}")
        this.landscapeItem = landscapeItem
        // The update is deferred rather than overlapped, and the newest item is loaded later.
        if (isLoading.value) {
            isReloadPending = true
            return
        }
        loadCover()
    }

    private fun loadCover() {
        Log2.log(TAG, "load: $landscapeItem")
        check(!isLoading.value) { "Already loading" }
        Initializer.ensureInitialized()
        // Nothing in this class sets it back to false; the view does this through setIsLoading.
        setIsLoading(true)
        isReloadPending = false

        ensureLandscapeInfo()

        var thumbnailUri: String? = null
        val id = landscapeItem.id
        var uri: String? = null
        if (LandscapeInfo.isRemote(id)) {
            val serverUri = LandscapeServer.createFileDownloadUri(landscapeItem.id, "photo.jpg")
            val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.id)
            // The cover is a file in the landscape's local directory, named after the server's
            // photo.jpg download URI.
            uri = "file://" + FileEntry(dir.path, UrlUtils.getFileName(serverUri)).path
        } else if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
            // The view loads local and content items itself. isLoading stays true, and no
            // thumbnail is requested.
            onLoadCoverForItem(landscapeItem)
            return
        } else if (LandscapeInfo.isNative(id)) {
            uri = LandscapeServer.createNativeLandscapeCoverDownloadUri(landscapeItem.nativeId)
        }

        // An id that matches none of the branches leaves uri null, so this throws after isLoading
        // is already true.
        checkNotNull(uri)

        if (LandscapeInfo.isNative(id)) {
            val shortId = NativeLandscapeIds.findShortId(id)
            thumbnailUri = nativeLandscapeThumbnailUriFactory(shortId)
            onLoadThumbnail(thumbnailUri)
        } else if (LandscapeInfo.isRemote(id)) {
            // A remote item without a thumbnail URL passes an empty string.
            thumbnailUri = landscapeItem.thumbnailUrl ?: ""
            onLoadThumbnail(thumbnailUri)
        }

        onLoadCover(uri)
    }

    private fun ensureLandscapeInfo() {
        // Native landscapes rely only on the collection, and no manifest task is started.
        if (LandscapeInfo.isNative(landscapeItem.id)) {
            val info = LandscapeInfoCollection.get(landscapeItem.id)
            if (info != null) {
                populateLandscapeInfo(info)
            }

        } else {
            startManifestLoad()
        }
    }

    private fun startManifestLoad() {
        if (manifestLoadTask != null) return

        val task = LandscapeManifestLoadTask(landscapeItem.id)
        // The listener runs once. The task reference is cleared whether the load succeeded or
        // failed.
        task.onFinishSignal.addOnce(toEventListener {
            if (task.isSuccess) {
                LandscapeInfoCollection.get(landscapeItem.id)?.let { info ->
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = info
                    }
                    populateLandscapeInfo(info)
                }
            }
            manifestLoadTask = null
        })
        manifestLoadTask = task
        task.start()
    }


    private fun cancelManifestLoad() {
        manifestLoadTask?.let {
            // The finish listener is removed before cancelling, so a cancelled task cannot
            // populate values.
            it.onFinishSignal.clear2()
            it.cancel()
            manifestLoadTask = null
        }
    }

    private fun populateLandscapeInfo(landscapeInfo: LandscapeInfo) {
        if (!landscapeInfo.hasManifest) {
            Log2.warning("populateLandscapeInfo: manifest NOT loaded")
            return
        }
        photoAuthor.value = landscapeInfo.manifest.defaultView.photoAuthor
        // When the author is null or empty, photoCallback keeps its previous value.
        if (!photoAuthor.value.isNullOrEmpty()) {
            val photoUrl = landscapeInfo.manifest.defaultView.photoUrl
            // photoUrl is captured now, and a null URL makes the callback do nothing.
            photoCallback = {
                photoUrl?.let(onOpenUrl)
            }
        }
        hasNightView.value = landscapeInfo.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
    }

    companion object {
        private const val TAG = "CoverViewModel"
    }
}
