/*
 * Lists landscape files from one storage directory, chosen by the "author" or "recent" category,
 * and resolves each one on demand into a LandscapeItem with loaded info. loadItems builds
 * lightweight items from the directory listing, sorts them newest first and keeps each item paired
 * with its file. loadViewItemInfo then starts one background task per landscape id that finds that
 * pairing, loads info from the file and passes the resolved item to a callback. loadItems must run
 * first, or resolution finds no file and the callback is never called. Loaded info is merged into
 * the shared LandscapeInfoCollection through a post to the clock thread controller.
 */
package landscape

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.landscape2.LandscapeStorage
import system.AppHolder
import files.AndroidFileAccess
import items.LandscapeItem
import loader.LandscapeInfoLoader
import rs.lib.mp.task.ValueTask
import app.services.Services
import core.AppContext
import app.bridge.BuildFlags
import core.Clock
import log.Log2
import setup.Initializer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads landscapes of the "author" and "recent" categories from landscape files in the device storage.
 */
class FileLandscapeRepository2(private val category: String) : LandscapeRepository2() {
    private val tag = "DocumentsLandscapeRepository::$category"

    private var loading = false
    private var updating = false
    private lateinit var categoryDir: String
    /**
     * Pairs each listed item with its DocumentFile; loadItems replaces it whole, and
     * resolveLandscape reads it from a background task.
     */
    private var items: List<LandscapeFileItem> = ArrayList<LandscapeFileItem>()
    /**
     * Holds an entry for an id only while its resolve task runs, so repeated requests for that id
     * are dropped.
     */
    private val pendingTasks: MutableMap<String, ValueTask?> = LinkedHashMap()

    init {
        // Construction throws an Error for any category other than "author" or "recent", because
        // categoryType rejects it here.
        initCategoryDir()
    }

    private val categoryType: LandscapeStorage.DirType
        get() = when (category) {
            "author" -> LandscapeStorage.DirType.MY
            "recent" -> LandscapeStorage.DirType.IMPORTED
            else -> throw Error("NOT supported $category")
        }

    private fun initCategoryDir() {
        // Stores the dir type's label, which loadItems turns back into a dir type with
        // LandscapeStorage.fromValue.
        categoryDir = categoryType.label
    }

    private fun resolveLandscape(landscapeItem: LandscapeItem): LandscapeItem? { // runs in background
        Initializer.checkThread()
        // Yields null when loadItems has not listed a file with this id, just as the loader
        // returning null does below.
        val file = items.firstOrNull { it.item.landscapeId == landscapeItem.landscapeId }?.file ?: return null
        val loader = LandscapeInfoLoader()
        val androidContext = AppHolder.get().context
        val fileAccess = AndroidFileAccess(androidContext)
        val info = loader.load(fileAccess, file.uri) ?: return null
        cacheInfo(info)
        val item = LandscapeItem(category, file.uri.toString())
        item.info = info
        item.setTimestamp(file.lastModified())
        item.thumbnailUrl = "file://" + FileLandscapeRepository.getThumbnailFile(info).path
        item.name = file.name?.let {
            // Strips the extension, so "forest.yla" becomes "forest"; other names are kept whole,
            // and a null file name leaves name null.
            if (it.endsWith(".yla")) {
                it.substring(0, it.length - 4)
            } else {
                it
            }
        }
        // Debug builds append markers; an auto-masked landscape without sky becomes, for example,
        // "forest (auto) (nosky)".
        if (BuildFlags.isDebug) {
            if (info.defaultView.manifest.wasSkyAutoMasked) {
                item.name += " (auto)"
            }
            if (!info.defaultView.manifest.wantSky) {
                item.name += " (nosky)"
            }
        }
        item.isResolved = true
        return item
    }

    private fun cacheInfo(info: LandscapeInfo) {
        // The collection is touched only inside this posted block. An existing entry keeps its
        // identity and only its manifest is replaced, and a null id throws when the block runs.
        Clock.threadController().post {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val oldInfo = LandscapeInfoCollection.get(id)
            if (oldInfo == null) {
                LandscapeInfoCollection.put(info)
            } else {
                oldInfo.manifest = info.manifest
            }
        }
    }

    override fun isLocalId(landscapeId: String): Boolean {
        val ls = Services.landscapeStorage
        // An inaccessible storage answers false without querying it.
        if (!ls.isAccessible()) return false
        return ls.hasLandscape(landscapeId, categoryType)
    }

    override fun deleteItem(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    override fun hasStorageAccess(): Boolean {
        return Services.landscapeStorage.isAccessible()
    }

    override fun loadItems(): List<LandscapeItem> {
        Initializer.checkThread()
        val start = Clock.now()
        val ls = Services.landscapeStorage
        // Both early returns leave the previous items list in place.
        if (!ls.isAccessible()) {
            return emptyList()
        }
        val dir = ls.findDirectory(LandscapeStorage.fromValue(categoryDir)) ?: return emptyList()
        Log2.log("FileLandscapeRepository", "searching for landscape files in ${dir.uri}")
        val files = dir.listFiles()
        Log2.log(tag, "loadInfoAndViewItems: getting files finished in ${(Clock.now() - start)} ms")
        val items: MutableList<LandscapeFileItem> = ArrayList<LandscapeFileItem>()
        // Every file becomes an item marked local and removable, and its info stays unset until it
        // is resolved.
        for (file in files) {
            val item = LandscapeItem(category, file.uri.toString())
            item.setTimestamp(file.lastModified())
            item.isLocal = true
            item.isRemovable = true
            val landscapeFileItem = LandscapeFileItem(item, file)
            items.add(landscapeFileItem)
        }
        Log2.log(tag, "loadInfoAndViewItems: created items in ${(Clock.now() - start)} ms")
        // descending by timestamp
        items.sortWith { o1, o2 ->
            val c1 = o1.item.getTimestamp()
            val c2 = o2.item.getTimestamp()
            // Newer comes first: with o1 at 100 and o2 at 200, the result is 1, so o1 sorts after
            // o2.
            if (c1 < c2) 1 else if (c1 == c2) 0 else -1
        }
        val itemsResult = items.map { it.item }
        // Set after sorting so that resolveLandscape searches the same list that was returned.
        this.items = items
        Log2.log(tag, "loadInfoAndViewItems: finished in ${(Clock.now() - start)} ms")
        return itemsResult
    }

    override fun loadViewItemInfo(
        item: LandscapeItem,
        callback: (result: LandscapeItem) -> Unit
    ) {
        Log2.log(tag, "loadViewItemInfoAsync: ${item.landscapeId}")
        // A request for an id that is already pending returns without ever calling its callback.
        if (pendingTasks.containsKey(item.landscapeId)) return
        val task = object : ValueTask() {
            private var result: LandscapeItem? = null
            override fun doRun() {
                result = resolveLandscape(item)
            }

            override fun compute(): LandscapeItem? = result
        }
        pendingTasks.put(item.landscapeId, task)
        // Removing the id first lets a later request retry, and a null result means the callback
        // is skipped.
        task.onFinishSignal.add {
            pendingTasks.remove(item.landscapeId)
            val result = task.compute()
            if (result != null) {
                callback(result)
            }
        }
        task.start()
    }

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun setUpdating(value: Boolean) {
        updating = value
    }

    internal inner class LandscapeFileItem(val item: LandscapeItem, val file: DocumentFile)

    companion object {

        /**
         * Requires info and throws when it is null, and treats info.id as a document URI. Returns
         * false when no DocumentFile can be made or deletion fails; only a successful delete
         * removes the id from YoModel.landscapeRepo.
         */
        fun deleteLandscape(landscapeItem: LandscapeItem): Boolean {
            val info = landscapeItem.info ?: throw IllegalStateException("Required value was null.")
            val uri = Uri.parse(info.id)
            val file = DocumentFile.fromSingleUri(AppContext.context, uri) ?: return false
            val yes = file.delete()
            if (yes) {
                YoModel.landscapeRepo.removeLandscape(landscapeItem.landscapeId)
            } else {
                Log2.error("landscape deleted yes=$yes, $uri")
            }
            return yes
        }
    }
}
