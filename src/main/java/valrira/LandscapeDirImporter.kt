/*
 * Finds a landscape folder inside a chosen document tree and moves its .yla files into app
 * storage. importLandscapes walks the tree breadth-first and takes a folder as the match when its
 * URI equals storage's YOWINDOW directory, or when its name is the YOWINDOW label or
 * "YoWindowWeather". collectLandscapeFiles then gathers .yla files from named subfolders into
 * PendingImport entries. A second phase copies each entry into its storage directory, renaming it
 * on a name clash, and deletes the source only after a successful copy. The cancelled flag set by
 * cancel is checked before every listed entry and every copy.
 */
package valrira

import android.net.Uri
import core.AppContext
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.file.FileUtils
import app.device.StreamUtils
import app.landscape2.LandscapeStorage
import app.services.Services
import rs.lib.mp.file.FileIo
import documents.StorageDocument
import java.io.IOException
import java.util.LinkedList

class LandscapeDirImporter {

    private var cancelled = false

    class PendingImport(@JvmField val file: StorageDocument, @JvmField val targetDir: String)

    /**
     * Adds every .yla child of dir's subDirName folder, tagged with the MY label whichever
     * subfolder it came from. The suffix check is case-sensitive. Returns true only when at least
     * one file was added, so a match with no landscapes lets the search go on.
     */
    private fun collectLandscapeFiles(dir: StorageDocument, subDirName: String, toImport: MutableList<PendingImport>): Boolean {
        val landscapeDir = dir.findDir(subDirName)
        if (landscapeDir != null) {
            val landscapeFiles = landscapeDir.listFiles().filter { it.name()?.endsWith(".yla") == true }
            for (landscapeFile in landscapeFiles) {
                toImport.add(PendingImport(landscapeFile, LandscapeStorage.DirType.MY.label))
            }
            return landscapeFiles.isNotEmpty()
        }
        return false
    }

    fun cancel() {
        Log2.i("LandscapeDirImportHelper", "cancel")
        cancelled = true
    }

    fun importLandscapes(uri: String): List<PendingImport> {
        if (cancelled) {
            return emptyList()
        }
        cancelled = false
        val storage = Services.landscapeStorage
        val toImport = ArrayList<PendingImport>()
        val context = AppContext.AppAssets.context
        val dir = StorageDocument.fromTree(context, Uri.parse(uri)) ?: return emptyList()
        val q = LinkedList<StorageDocument>()
        q.add(dir)
        var i: Int
        var yowindowDirFound = false
        var n = 0
        val yowindowDir = storage.findDir(LandscapeStorage.DirType.YOWINDOW) ?: return emptyList()

        // Only the children of each dequeued folder are tested, so the root itself is never
        // matched, and n counts the folders listed. The loop ends when the queue empties or a
        // match yields files.
        while (q.isNotEmpty() && !yowindowDirFound) {
            i = 0
            n++
            val next = q.pop()
            val listFiles = next.listFiles()
            val size2 = listFiles.size
            while (i < size2) {
                if (cancelled) {
                    return emptyList()
                }
                val f = listFiles[i++]

                // Entries for which isFile() is true are neither queued nor scanned.
                if (f.isFile()) continue

                if (yowindowDir.uri() == f.uri()) {
                    yowindowDirFound = collectLandscapeFiles(f, "landscape", toImport)
                    if (yowindowDirFound) break
                } else if (f.name() == LandscapeStorage.DirType.YOWINDOW.label || f.name() == "YoWindowWeather") {
                    Log2.i("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir ${f.uri()}")
                    // Kotlin's infix or on Boolean evaluates both operands, so files from both the
                    // "landscape" and the MY-named subfolders are collected even when the first
                    // call already found some.
                    yowindowDirFound = collectLandscapeFiles(f, "landscape", toImport) or collectLandscapeFiles(f, LandscapeStorage.DirType.MY.label, toImport)
                    if (yowindowDirFound) break
                } else {
                    // Appending at the back while pop takes from the front makes the walk
                    // breadth-first, so shallower matches are reached first.
                    q.addLast(f)
                }
            }
        }
        Log2.d("LandscapeDirImportHelper", "importLandscapesFromUri: examined $n dirs")
        Log2.i("LandscapeDirImportHelper", "importLandscapesFromUri: found ${toImport.size} files")

        // copy landscapes from list
        val copied = ArrayList<PendingImport>()
        val size = toImport.size
        for (i in 0 until size) {
            // A cancel during copying returns an empty list, although files copied earlier in this
            // loop stay in storage and their sources are already deleted.
            if ( cancelled) {
                return emptyList()
            }
            val p = toImport[i]
            // If the target directory cannot be found, the loop stops and only the files copied so
            // far are returned.
            val targetDir = storage.findDir(LandscapeStorage.fromValue(p.targetDir)) ?: break
            var newName = p.file.name()
            if (newName != null && targetDir.findFile(newName) != null) {
                // On a clash every ".yla" in the name is removed before the suffix is added, so
                // "a.yla" becomes "a_" plus the current milliseconds plus ".yla".
                newName = newName?.replace(".yla", "") + "_" + System.currentTimeMillis() + ".yla"
            }
            var ok = false
            Log2.d("LandscapeDirImportHelper", "importLandscapesFromUri: importing ${p.file.uri()}")

            val name = newName
            if (name == null) {
                ErrorReporter.Debug.report(RuntimeException("Importing landscape error: fileName null"))
            } else {
                val f: StorageDocument? = targetDir.createFile("application/yowindow", name)
                if (f == null) {
                    ErrorReporter.Debug.report(RuntimeException("Importing landscape error: file null"))
                } else {
                    try {
                        val out = context.contentResolver.openOutputStream(f.uri(), "w")
                        if (out != null) {
                            ok = try {
                                val input = context.contentResolver.openInputStream(p.file.uri())
                                // ok is set only when both streams opened and the copy and the
                                // close finished without an IOException.
                                input?.use { FileIo.copy(it, out) } != null
                            } finally {
                                StreamUtils.close(out)
                            }
                        }
                    } catch (e: IOException) {
                        Log2.e(e)
                    }
                }
            }
            if (ok) {
                copied.add(p)
                // delete() is called on the source only after a successful copy.
                p.file.delete()
            }
        }
        Log2.d("LandscapeDirImportHelper", "importLandscapesFromUri: copied ${copied.size} files")
        return copied
    }
}
