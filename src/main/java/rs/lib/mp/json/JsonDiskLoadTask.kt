/*
 * Reads a text file through a child file task, parses it into a JsonObject and reports the outcome
 * to listeners. Each outcome notifies onWorkerJsonLoadFinish and then the doWorkerJsonLoadFinish
 * hook. An allowed missing file gives null. An empty or unparsable file gives the current mpJson,
 * and then the task fails. Success gives the parsed object and also calls doWorkerJsonReady.
 */
package rs.lib.mp.json

import app.bridge.ErrorReporter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileTasks
import rs.lib.mp.file.TextFileTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import kotlinx.serialization.json.Json
import json.JsonHelper
import i18n.Strings

/**
 * A task to load json from the disk.
 */
open class JsonDiskLoadTask(path: String) : TaskBase() {
    companion object {
        const val LOG_TAG = "JsonDiskLoadTask"
    }

    var mpJson: JsonObject? = null
        protected set

    val onWorkerJsonLoadFinish = Signal<JsonObject?>()

    private val textLoadTask: TextFileTask by lazy {
        FileTasks.createTextFileTask(path)
    }

    /**
     * Listeners are told first, so they hear of the failure before the task ends with the error.
     */
    private fun finishWithError(e: RsError) {
        notifyJsonLoaded(mpJson)
        errorFinishThreadSafe(e)
    }

    private fun onTextLoaded(text: String) {
        if ("" == text) {
            finishWithError(RsError("error", Strings.translate("Error")))
            return
        }
        lateinit var json: JsonObject
        try {
            json = JsonHelper.asJsonObject(Json.parseToJsonElement(text))
        } catch (ex: Exception) {
            ErrorReporter.Debug.apply {
                setText("text", "\"$text\"")
                report(ex)
            }
            finishWithError(RsError("error", Strings.translate("Error"), ex.message))
            return
        }
        // Hooks run before mpJson is assigned, so inside them mpJson still holds its previous
        // value.
        notifyJsonLoaded(json)
        doWorkerJsonReady(json)
        mpJson = json
    }

    private fun notifyJsonLoaded(json: JsonObject?) {
        onWorkerJsonLoadFinish.dispatch(json)
        doWorkerJsonLoadFinish(json)
    }

    override fun doInit() {
        textLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A missing file that is allowed is reported as null JSON; any other failed read
                // returns here without notifying listeners.
                if (textLoadTask.isNoFileOk && textLoadTask.text == null) {
                    notifyJsonLoaded(null)
                    return
                }
                if (!textLoadTask.isSuccess) {
                    return
                }
                val text = checkNotNull(textLoadTask.text)
                onTextLoaded(text)
            }
        }
        add(textLoadTask)
    }

    /**
     * Reading or setting this creates the lazy child file task.
     */
    var isNoFileOk: Boolean
        get() {
            return textLoadTask.isNoFileOk
        }
        set(value) {
            textLoadTask.isNoFileOk = value
        }


    protected open fun doWorkerJsonReady(json: JsonObject) {
        return
    }


    protected open fun doWorkerJsonLoadFinish(json: JsonObject?) {
        return
    }
    override fun toString(): String {
        return "JsonDiskLoad"
    }
}
