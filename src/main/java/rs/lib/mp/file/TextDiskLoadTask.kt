/*
 * Loads text from the app cache directory, the bundled assets or a plain file path and passes it
 * to processText, which by default stores it as the task's text. The constructor picks the source
 * from the path prefix, setting either file or assetsPath. doStart runs the read in an inner
 * AsyncTask on the clock's async thread controller, and that task's finish passes its error or
 * success on to this task. When isNoFileOk is set, a missing cache or plain file ends the task
 * successfully; otherwise it ends with an error.
 */
package rs.lib.mp.file

import core.AppContext
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import java.io.File
import java.io.IOException
import java.io.InputStream
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskEvent

internal open class TextDiskLoadTask(path: String) : TextFileTask() {
    private lateinit var loadTask: LoadTask
    private var file: File? = null
    private var assetsPath: String? = null

    init {
        when {
            path.startsWith("cache://") -> {
                val relativePath = path.removePrefix("cache://")
                val context = AppContext.getContext()
                val file = File(context.cacheDir.toString() + "/" + relativePath)
                this.file = file
            }
            path.startsWith("assets://") -> {
                assetsPath = path.removePrefix("assets://")
            }
            else -> {
                val file = File(path)
                this.file = file
            }
        }

    }

    override fun doCancel() {
        loadTask.cancel()
    }

    override fun doStart() {
        val file = this.file
        val task: LoadTask
        if (file != null) {
            // A missing optional file is detected here, so the task finishes without starting the
            // async read.
            if (isNoFileOk && !file.exists()) {
                done()
                return
            }
            task = LoadTask(this.file)
        } else {
            task = LoadTask(this.assetsPath)
        }
        loadTask = task
        loadTask.start()
    }

    /**
     * Called from LoadTask.doRun before the task finishes; doRun catches only IOException, so any
     * other exception thrown here is not caught there.
     */
    protected open fun processText(text: String) {
        setText(text)
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=${this.assetsPath}"
    }

    private inner class LoadTask : AsyncTask {
        constructor(file: File?) : super(Clock.asyncThreadController()) {
            this@TextDiskLoadTask.file = file
        }

        constructor(path: String?) : super(Clock.asyncThreadController()) {
            assetsPath = path
        }

        /**
         * Passes the inner result on: a cancelled task does nothing, an error becomes this task's
         * error, and otherwise this task completes.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isCancelled) return
            val error: RsError? = error
            if (error != null) {
                this@TextDiskLoadTask.errorFinish(error)
                return
            }
            this@TextDiskLoadTask.done()
        }


        override fun doRun() {
            var e: Throwable? = null
            try {
                val path = assetsPath
                when {
                    // The asset path takes precedence, and the file is read only when no asset
                    // path is set.
                    path != null -> {
                        Log2.log("TextDiskLoadTask", "run: $assetsPath")

                        val context = AppContext.getContext()
                        val assetManager = context.assets
                        val stream: InputStream = assetManager.open(path)
                        try {
                            // Reads the whole stream, decoded with the default charset.
                            val bufferArray = stream.readBytes()
                            val text = String(bufferArray)

                            processText(text)
                        } finally {
                            // A failure on close is reported and kept in e, so the task ends with
                            // an error even though processText has already run.
                            try {
                                stream.close()
                            } catch (e2: IOException) {
                                e = e2
                                ErrorReporter.report(e2)
                            }
                        }
                    }
                    else -> {
                        val file = this@TextDiskLoadTask.file
                        if (file != null) {
                            Log2.log("TextDiskLoadTask", "run: ${file.absolutePath}")
                            // Existence is checked again because the file can be gone by the time
                            // this runs.
                            if (!file.exists()) {
                                if (this@TextDiskLoadTask.isNoFileOk) {
                                    // done and errorFinish here belong to the inner task, and its
                                    // doFinish passes them on to the outer task.
                                    done()
                                    return
                                }
                                errorFinish(RsError("error", Strings.translate("Error"), null))
                                return
                            }
                            val text = FileIo.readText(file)
                            when {
                                // A null result from FileIo.readText counts as a failed read with
                                // no message.
                                text == null -> {
                                    errorFinish(RsError("error", Strings.translate("Error")))
                                    return
                                }
                                else -> processText(text)
                            }
                        }
                    }
                }
            } catch (e1: IOException) {
                // Errors from opening or reading are only recorded here; the when below ends the
                // task with the error.
                e = e1
                Log2.i("Failed loading json, path: $assetsPath, e...\n$e".trimIndent())
            }

            when {
                // e holds only IOExceptions, from opening or reading the source or from closing
                // the asset stream.
                e != null -> {
                    val ex = e
                    val error = RsError("error", Strings.translate("Error"), ex.message)
                    errorFinish(error)
                }
            }
        }

    }

}
