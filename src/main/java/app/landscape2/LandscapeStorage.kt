/*
 * Manages a user-picked storage tree as a YoWindow folder with my and imported subfolders for
 * landscapes. The chosen tree URI lives in GeneralOptions.storageYoWindowFolder. initializeWithUri
 * stores it and takes a persistable permission, and forgetCurrentStorageFolder clears it and
 * releases that permission. initDirs resolves or creates the three folders and fills dirCache,
 * which findDir only reads; getDir runs initDirs first, so callers that need fresh folders go
 * through getDir. The initialized flag only decides whether initDirs logs its start.
 */
package app.landscape2

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import files.DirUtils
import files.UriUtils
import app.services.StorageState
import core.AppContext
import app.bridge.ErrorReporter
import log.Log2
import documents.StorageDocument
import system.AppHolder
import setup.Initializer
import vallevan.PermissionChecker
import storage.StorageAccess
import yo.lib.mp.model.options.GeneralOptions
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class LandscapeStorage: StorageAccess() {
    /**
     * Each label is the folder name that initDirs looks for or creates, and the text that
     * fromValue matches.
     */
    enum class DirType(val label: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported");
    }

    companion object {
        /**
         * Decodes percent-escapes as UTF-8 and turns '+' into a space; if the encoding is reported
         * unsupported, the input comes back unchanged.
         */
        fun decodeUrl(str: String): String {
            return try {
                URLDecoder.decode(str, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                str
            }
        }

        /**
         * Maps a folder label back to its type, for example "my" to MY; matching is exact and
         * case-sensitive, and any other text throws IllegalArgumentException.
         */
        fun fromValue(value: String): DirType {
            return DirType.values().firstOrNull { it.label == value } ?: throw IllegalArgumentException("Unknown value $value")
        }
    }

    /**
     * Holds the folders resolved by the last initDirs run; each stays null until its step
     * succeeds.
     */
    private class DirCache() {
        var yoWindowDir: StorageDocument? = null
        var myDir: StorageDocument? = null
        var importedDir: StorageDocument? = null
    }

    private val context: Context = AppContext.get()
    private var initialized = false
    private var dirCache: DirCache? = null

    /**
     * Needs storage enabled, a saved folder URI and a read-write grant on it; no folder is opened
     * here.
     */
    override fun isAccessible(): Boolean {
        if (!StorageState.isEnabled) {
           return false
        }
        val uriString: String = GeneralOptions.storageYoWindowFolder ?: return false
        val uri = Uri.parse(uriString)
        return PermissionChecker.hasReadWriteUriPermission(context, uri)
    }


    /**
     * Check if storage is accessible and YoWindow dir with all required landscape folders was created
     * */
    override fun isAvailable(): Boolean {
        if (!isAccessible()) return false
        // getDir runs initDirs, so this call may create missing folders on the storage.
        return getDir(DirType.YOWINDOW) != null
    }

    override fun getStorageFolder(): String? {
        return GeneralOptions.storageYoWindowFolder
    }

    override fun isPrimaryStorage(): Boolean {
        val folderUri: String = getStorageFolder() ?: return false
        // After decoding escapes, rewrites a primary-volume tree URI into the root form so it can
        // be compared with the URI that UriUtils builds for "primary".
        val optionsUri = Uri.parse(decodeUrl(folderUri).replace("tree/primary:/document/primary:", "root/primary"))
        val primaryUri = UriUtils.toUri("primary")
        return optionsUri == primaryUri
    }

    override fun initializeWithUri(uri: String) {
        Initializer.ensureInitialized()
        val u = Uri.parse(uri)
        PermissionChecker.takePersistableUri(context, u)
        // Only a tree that opens replaces the saved folder, and its document URI is stored rather
        // than the raw input.
        StorageDocument.fromTree(context, u)?.let { GeneralOptions.storageYoWindowFolder = it.uri().toString() }
        // Clearing the flag makes initDirs log the folder it is about to set up.
        initialized = false
        val dir = initDirs()
        if (dir == null) {
            Log2.error("initializeWithUri: can not access storage dir")
            // Drops the saved folder so that isAccessible and isAvailable report false instead of
            // pointing at a tree whose folders can't be made.
            GeneralOptions.storageYoWindowFolder = null
        }
    }

    override fun forgetCurrentStorageFolder() {
        val s = getStorageFolder() ?: return
        Log2.log("LandscapeStorage", "forgetCurrentStorageFolder: " + s)
        GeneralOptions.storageYoWindowFolder = null
        // Resets the flag so the next initDirs logs its folder again.
        initialized = false
        // Releases the grant with the URI read before the option was cleared.
        PermissionChecker.releasePersistableUri(context, Uri.parse(s))
    }

    /**
     * Create YoWindow directory structure if not yet exists.
     * @return the dirs in case if directories: YoWindow, YoWindow/my, YoWindow/imported are accessible, else null
     * */
    private fun initDirs(): DirCache? {
        // A fresh DirCache is filled inside apply, and each early return null leaves initDirs at
        // once.
        dirCache = DirCache().apply {
        val storageDirStr = getStorageFolder() ?: return null
        if (!initialized){
            Log2.log("LandscapeStorage", "initDirs: $storageDirStr")
        }
        var storageDir = StorageDocument.fromTree(context, Uri.parse(storageDirStr))
        if (storageDir == null) {
            Log2.error("Problem opening root dir document file")
            return null
        }
        // A picked folder already named YoWindow is used as is, so no nested YoWindow/YoWindow is
        // made.
        if (storageDir.name() == DirType.YOWINDOW.label) {
            yoWindowDir = storageDir
            Log2.log("LandscapeStorage", "initDirs: using root dir as YoWindow folder")
        } else {
            storageDir = DirUtils.getOrCreateDir(storageDir, DirType.YOWINDOW.label)
            if (storageDir == null) {
                Log2.error("YoWindow dir was NOT created")
                return null
            }
            yoWindowDir = storageDir
        }
        // Both subfolders are made under the YoWindow folder, whichever way it was found.
        myDir = DirUtils.getOrCreateDir(storageDir, DirType.MY.label)
        importedDir = DirUtils.getOrCreateDir(storageDir, DirType.IMPORTED.label)
        // If either subfolder is missing, the whole run fails; both URIs go to the error reporter
        // as custom keys, with the text "null" for a missing one.
        if (myDir == null || importedDir == null) {
            ErrorReporter.Debug.setCustomKey("my_dir", myDir?.uri().toString())
            ErrorReporter.Debug.setCustomKey("imported_dir", importedDir?.uri().toString())
            Log2.error("Failed to find or create a landscape dir")
            return null
        }
        // Set only after all three folders exist.
        initialized = true
        }
        return dirCache
    }

    /**
     * Tells whether a landscape URI lies in the given folder by a substring match on the folder's
     * URI text; the cached folder is tried before a full initDirs run.
     */
    fun hasLandscape(uri: String, type: DirType): Boolean {
        if (getStorageFolder() == null) {
            return false
        }
        val dir = findDir(type) ?: getDir(type) ?: return false
        return uri.contains(dir.uri().toString())
    }

    /**
     * Re-resolves the whole tree on every call, then reads the requested folder from the refreshed
     * cache.
     */
    fun getDir(dirType: DirType): StorageDocument? {
        initDirs() ?: return null
        return findDir(dirType)
    }

    /** The folder as a document file, made when missing; null without storage. */
    fun findDirectory(dirType: DirType): DocumentFile? = getDir(dirType)?.file

    /**
     * Reads the cache only, with no storage access; returns null until initDirs has filled
     * dirCache.
     */
    fun findDir(dirType: DirType): StorageDocument? {
        val cache = dirCache ?: return null
        return when(dirType) {
            DirType.MY -> cache.myDir
            DirType.IMPORTED -> cache.importedDir
            DirType.YOWINDOW -> cache.yoWindowDir
        }
    }

}
