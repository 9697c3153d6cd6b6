/*
 * Writes text to a path without leaving a half-written file there. The text goes to a .newFile
 * sibling, any existing file is moved to an .oldFile backup, the new file is renamed into place
 * and the backup is deleted. The work runs in an inner AsyncTask created along with this task and
 * started by doStart, and its finish passes cancellation, error or success on to this task.
 */
package rs.lib.mp.file

import core.Clock
import log.Log2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskEvent

internal class TextSaveTask(path: String, text: String) : FileSaveTask(path, text) {

    private inner class WriteTask(private val path: String, private val jsonString: String) : AsyncTask(Clock.asyncThreadController()) {

        /**
         * A cancelled write ends silently; otherwise the inner error or success is passed to the
         * outer task.
         */
        override fun doFinish(e: TaskEvent) {
            if (isCancelled) return
            val error: RsError? = error
            if (error != null) {
                this@TextSaveTask.errorFinish(error)
                return
            }
            this@TextSaveTask.done()
        }


        override fun doRun() {
            var error: RsError? = null
            val path: String = path
            var oldFile: File? = null
            var out: OutputStream? = null
            try {
                // Example: for path data.json the text is first written to data.json.newFile,
                // after any leftover from an earlier run is deleted.
                val current = File(path + ".newFile")
                if (current.exists()) current.delete()
                out = FileOutputStream(current)
                // toByteArray encodes the text as UTF-8.
                out.write(jsonString.toByteArray())
                out.flush()
                out.close()
                // Set to null after closing so the finally block does not close it again.
                out = null

                val canonical = File(path)
                // Example: an existing data.json is renamed to data.json.oldFile after any stale
                // backup is removed; if either step fails, the task ends and data.json stays as it
                // was.
                if (canonical.exists()) {
                    oldFile = File(path + ".oldFile")
                    if (oldFile.exists() && !oldFile.delete()) {
                        errorFinish(
                            RsError(
                                "error",
                                "Problem removing old backup file " + oldFile.absolutePath
                            )
                        )
                        return
                    }
                    if (!canonical.renameTo(oldFile)) {
                        errorFinish(
                            RsError(
                                "error",
                                "Problem creating backup file " + oldFile.absolutePath
                            )
                        )
                        return
                    }
                }

                // let passes File(path) to current::renameTo, so data.json.newFile is renamed to
                // data.json.
                if (!File(path).let(current::renameTo)) {
                    // Moves the backup back so the path keeps its old content; if that fails too,
                    // a RuntimeException leaves doRun instead of an error finish.
                    if (oldFile != null && !oldFile.renameTo(File(path))) {
                        throw RuntimeException("Problem restoring from old file " + oldFile.absolutePath)
                    }
                    errorFinish(RsError("error", "Problem renaming new file " + current.absolutePath))
                    return
                } else {
                    // The backup is deleted only after the new file is in place.
                    oldFile?.delete()
                }
            } catch (e: IOException) {
                // The error is only recorded here and is raised after the finally block has closed
                // the stream.
                error = RsError("error", Strings.translate("Error"), e.message)
                Log2.i("Failed saving dom, path: $path, e...\n$e")
            } finally {
                try {
                    // Closes the stream only if writing failed before the explicit close; a
                    // failure on close is ignored.
                    out?.close()
                } catch (e: IOException) {
                }

            }
            if (error != null) {
                errorFinish(error)
            }
        }

    }

    /**
     * Built along with the task, so the path and text are fixed at construction.
     */
    private val saveTask: WriteTask = WriteTask(path, text)

    override fun doCancel() {
        saveTask.cancel()
    }

    override fun doStart() {
        saveTask.start()
    }

}
