/*
 * Runs LandscapeDirImporter over a tree URI as a ValueTask. It reduces the copied items to an
 * ImportResult of two flags: whether any item targets the MY directory and whether any targets
 * IMPORTED. Cancelling sets the importer's flag as well as cancelling the task.
 */
package valrira

import log.Log2
import app.landscape2.LandscapeStorage
import rs.lib.mp.task.ValueTask

class LandscapeDirImportTask(private val uriString: String) : ValueTask() {

    private val importer = LandscapeDirImporter()
    lateinit var result: ImportResult

    override fun doCancel() {
        stopImport()
        super.doCancel()
    }

    override fun doRun() {
        val copied = importer.importLandscapes(uriString)
        Log2.i("ImportFromDirTask", "imported "+copied.size+" items")
        if (copied.isEmpty()) {
            result = ImportResult(false, false)
        } else {
            var myDir = false
            var importedDir = false
            for (i in copied) {
                if (!myDir && i.targetDir == LandscapeStorage.DirType.MY.label) {
                    myDir = true
                } else if (!importedDir && i.targetDir == LandscapeStorage.DirType.IMPORTED.label) {
                   importedDir = true
                }
            }
            result = ImportResult(myDir, importedDir)
        }
    }

    /**
     * result is lateinit, so calling this before doRun has assigned it throws
     * UninitializedPropertyAccessException.
     */
    override fun compute(): ImportResult {
        return result
    }

    fun stopImport() {
        importer.cancel()
        cancel()
    }


}
