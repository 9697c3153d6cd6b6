/*
 * Lists the landscape files in one category folder ("author" or "recent") as LandscapeItem objects
 * sorted newest first, then reads each file's manifest on a background task to fill in its info,
 * title and thumbnail. loadItems must run before loadViewItemInfo, because loadItemInfo looks
 * items up in the list that loadItems fills; an id not in that list never reaches the callback.
 * For the author category, loadItems first moves legacy files with LandscapeMigrationHelper.
 * Parsed infos are registered in LandscapeInfoCollection on the main thread. Companion helpers
 * build folder paths and thumbnail files, create items from an existing LandscapeInfo and delete
 * landscape files.
 */
package landscape

import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import settings.AppSettings
import setup.Initializer
import app.services.StorageState
import app.thumbnail.ThumbnailNamer
import viewitem.ViewItemMigration
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.PlatformFileSystem
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.ValueTask
import access.PermissionType
import items.LandscapeItem
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class FileLandscapeRepository(private val category: String) : LandscapeRepository2() {

    private val log2Tag: String = "FileLandscapeRepository::$category"

    // flags
    private var localMode: Boolean = false
    /**
     * Together with a non-empty file name, this sets skyEnabled on each item that loadItemInfo
     * resolves.
     */
    private var skyEnabled: Boolean = false

    // local state
    private val items: MutableList<LandscapeItemFile> = mutableListOf()
    /**
     * Info loads that are still running, keyed by landscape id; a second request for the same id
     * is ignored until the first one finishes.
     */
    private val loadingTasks = mutableMapOf<String, ValueTask>()

    /**
     * Worked out on each access; any category other than "author" (path 1) or "recent" (path 4)
     * throws on first use, for example in isLocalId or loadItems.
     */
    private val categoryDir: FileEntry
        get() = when (category) {
            "author" -> FileEntry(getCategoryPath(1))
            "recent" -> FileEntry(getCategoryPath(4))
            else -> throw IllegalArgumentException("Unexpected category $category")
        }


    override fun hasStorageAccess(): Boolean {
        return StorageState.storageAccess.isGranted(PermissionType.STORAGE)
    }

    override fun isLocalId(landscapeId: String): Boolean {
        // An id counts as local when it is a file URL under this category's folder.
        return landscapeId.startsWith("file://" + categoryDir.path)
    }

    override fun loadItems(): List<LandscapeItem> {
        // migrate old landscapes, only for the author category
        val migrationHelper = LandscapeMigrationHelper()
        // The legacy check touches the file system for every category, because it runs before the
        // category test.
        if (migrationHelper.hasLegacyLandscapes() && category == "author") {
            Log2.debug("FileLandscapeRepository", "loadInfoAndViewItems: performing migration")
            val finished = migrationHelper.migrate()
            Log2.debug("FileLandscapeRepository", "loadInfoAndViewItems: finished ok=$finished")
            // A failed migration is only reported; listing goes on with whatever files are
            // present.
            if (!finished) {
                ErrorReporter.Debug.report(IllegalStateException("Landscape migration failed"))
            }
            val migratedMap = migrationHelper.getMigratedMap()
            if (migratedMap.isNotEmpty()) {
                // the migrated map is saved later on the main thread
                Clock.getMainThread().post { ViewItemMigration.saveMigratedMap(migratedMap) }
            }
        }
        val result = mutableListOf<LandscapeItemFile>()
        Log2.debug("FileLandscapeRepository", "searching for landscape files in ${categoryDir.path}")
        // If the folder cannot be listed, an empty list is returned and the cached items from the
        // last load stay as they were.
        val files = categoryDir.listAll() ?: return emptyList()
        for (file in files) {
            val id = if (AppSettings.isLocalIdEnabled) {
                file.url
            } else {
                LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path)
            }
            val item = LandscapeItem(category, id)
            item.date = file.lastModified()
            item.isLocal = true
            item.isSaved = true
            result.add(LandscapeItemFile(item, file))
        }
        // Sorts newest first; ItemDateComparator returns 1 when the first item is older.
        result.sortWith(Comparator(ItemDateComparator::compareDates))
        val items = result.mapTo(mutableListOf()) { it.item }
        // The cache is replaced only after a successful listing; loadItemInfo resolves ids against
        // this list.
        this.items.clear()
        this.items.addAll(result)
        return items
    }

    override fun loadViewItemInfo(item: LandscapeItem, callback: (LandscapeItem) -> Unit) {
        Log2.debug(log2Tag, "loadViewItemInfoAsync: " + item.landscapeId)
        // The callback of a repeated request for an id that is still loading is dropped, not
        // queued.
        if (loadingTasks.containsKey(item.landscapeId)) return
        val task = object : ValueTask() {
            private var result: LandscapeItem? = null

            override fun doRun() {
                result = loadItemInfo(item)
            }

            override fun compute(): LandscapeItem? {
                return result
            }
        }
        loadingTasks[item.landscapeId] = task
        // The map entry is removed before the callback runs, so the callback can request the same
        // id again; a null result skips the callback.
        task.onFinishSignal.add {
            loadingTasks.remove(item.landscapeId)
            task.compute()?.let { callback(it) }
        }
        task.start()
    }

    override fun deleteItem(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    fun setLocalMode(localMode: Boolean) {
        this.localMode = localMode
    }

    fun setSkyEnabled(skyEnabled: Boolean) {
        this.skyEnabled = skyEnabled
    }

    private fun loadItemInfo(item: LandscapeItem): LandscapeItem? {
        Initializer.ensureInitialized()
        // Only items from the most recent loadItems can be resolved.
        val landscapeFile = items.firstOrNull { it.item.landscapeId == item.landscapeId } ?: return null
        val file = landscapeFile.file
        // The manifest is read from "landscape.ywlj" inside the landscape entry; if there is no
        // text, the result is null.
        val contents = FileUtils.resolve(file, "landscape.ywlj").readText() ?: return null
        val manifestJo = JsonUtils.parseObjectOrNull(contents)

        val manifest = LandscapeManifest()
        if (manifestJo != null) {
            manifest.readJson(manifestJo)
            // If parsing fails, the manifest is left empty and unsealed, and the hasManifest check
            // below decides the outcome.
            manifest.seal()
        }

        // Used only in the debug log line.
        val logOk = manifestJo != null && manifest.views.isNotEmpty()
        if (BuildFlags.isDebug) Log2.debug(
            "FileLandscapeRepository",
            "manifest loading ok=$logOk for ${file.url}"
        )
        val info = LandscapeInfo(item.landscapeId)
        info.manifest = manifest

        if (!info.hasManifest) {
            Log2.error("loadItems: ERROR manifest not loaded " + file.path)
            return null
        }

        // the info loaded from the file system is put into the info collection
        registerInfo(info)

        val result = LandscapeItem(item.category, item.landscapeId)
        result.info = info
        result.date = file.lastModified()
        result.thumbnailUrl = "file://" + getThumbnailFile(info).path
        var name = file.fileName
        // Drops the extension for the title, e.g. "lake.yla" becomes "lake".
        if (name.endsWith(".yla")) {
            name = name.substring(0, name.length - 4)
        }
        result.title = name
        // The name is empty only for a file named exactly ".yla".
        result.skyEnabled = this.skyEnabled && name.isNotEmpty()
        result.isResolved = true
        return result
    }

    private fun registerInfo(info: LandscapeInfo) {
        // An info already in the collection for this id keeps its object and only gets the new
        // manifest; otherwise this one is added.
        val callback = {
            val id = checkNotNull(info.id)
            val newInfo = LandscapeInfoCollection.get(id)
            if (newInfo == null) {
                LandscapeInfoCollection.put(info)
            } else {
                newInfo.manifest = info.manifest
            }
        }
        Clock.getMainThread().post(callback)
    }

    private class LandscapeItemFile constructor(val item: LandscapeItem, val file: FileEntry)

    private object ItemDateComparator {
        fun compareDates(o1: LandscapeItemFile, o2: LandscapeItemFile): Int {
            val d1 = o1.item.date
            val d2 = o2.item.date
            // Sorts in descending order: with d1=5 and d2=9 it returns 1, so o1 (older) comes
            // after o2.
            return if (d1 < d2) 1 else if (d1 == d2) 0 else -1
        }
    }

    companion object {

        fun createItemForLandscape(category: String, landscapeInfo: LandscapeInfo): LandscapeItem {
            val item = createItem(category, landscapeInfo)
            item.thumbnailUrl = "file://${getThumbnailFile(landscapeInfo).path}"
            return item
        }

        private fun createItem(category: String, info: LandscapeInfo): LandscapeItem {
            val id = checkNotNull(info.id)
            val item = LandscapeItem(category, id)
            item.info = info
            item.date = Clock.now()
            item.title = info.manifest.name
            // If both conditions hold, the " (nosky)" suffix below replaces " (auto)".
            if (BuildFlags.skyEnabled && info.defaultView.manifest.wasSkyAutoMasked) {
                item.title = info.manifest.name + " (auto)"
            }
            if (BuildFlags.skyEnabled && !info.defaultView.manifest.wantSky) {
                item.title = info.manifest.name + " (nosky)"
            }
            item.isHidden = false
            item.skyEnabled = BuildFlags.skyEnabled
            return item
        }

        /**
         * Throws when the item has no info or no local path; the landscape is removed from
         * YoModel.landscapeRepo only if the file delete succeeds.
         */
        fun deleteLandscape(item: LandscapeItem): Boolean {
            val path = checkNotNull(item.info?.localPath)
            val result = FileEntry(path).delete()
            return if (result) {
                YoModel.landscapeRepo.removeLandscape(item.landscapeId)
                true
            } else {
                Log2.info("landscape deleted yes=$result, $path")
                false
            }
        }

        fun getCategoryFile(category: Int): FileEntry {
            val path = getCategoryPath(category)
            return FileEntry(path)
        }

        // 1 = author landscapes, 3 = thumbnails, 4 = imported landscapes
        fun getCategoryPath(category: Int): String {
            val fs = PlatformFileSystem
            return when (category) {
                // Author landscapes sit in a "landscape" folder under the storage root, with the
                // path joined by string concatenation.
                1 -> fs.storageRoot + FileEntry.separator + Disk.getStoragePath() + FileEntry.separator + "landscape"
                3 -> {
                    FileEntry(fs.appRoot, ".thumbnails").path
                }
                4 -> {
                    // Imported landscapes use the external root when there is one, otherwise the
                    // app root.
                    val root = fs.externalRoot ?: fs.appRoot
                    FileEntry(root, "imported_landscapes").path
                }
                else -> throw IllegalArgumentException("Not implemented yet")
            }
        }

        fun getThumbnailFile(landscapeInfo: LandscapeInfo): FileEntry {
            // Thumbnails live in the category 3 folder, named by ThumbnailNamer from the landscape
            // info.
            return FileEntry(getCategoryPath(3), ThumbnailNamer.thumbnailFileName(landscapeInfo))
        }
    }
}
