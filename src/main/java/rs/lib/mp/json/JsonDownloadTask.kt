/*
 * Downloads text through a child request, parses it in a nested child task on the background
 * thread and stores the result in json. Valid JSON can still carry a server failure, which
 * getServerError turns into a task error. doJsonComplete runs only after a successful parse, once
 * json is set.
 */
package rs.lib.mp.json

import app.config.DownloadTaskFactory
import app.config.TextRequest
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import json.JsonHelper
import i18n.Strings

/**
 * A Task to download json from the url.
 */
open class JsonDownloadTask(val url: String, private val textResultNeeded: Boolean) : TaskBase() {
    companion object {
        /**
         * Checks in order: result equal to failure gives an error detailed with the whole object;
         * otherwise an error field holding an object gives an error detailed with its $t string;
         * anything else returns null.
         */
        fun getServerError(`object`: JsonObject): RsError? {
            var operationResult = JsonUtils.getString(`object`, "result")
            if (operationResult != null && "failure" == operationResult) {
                return RsError("error", Strings.translate("Update error")).apply {
                    details = JsonUtils.stringify(`object`)
                }
            }

            val errorElement = JsonUtils.getElement(`object`, "error")
            if (errorElement == null || errorElement !is JsonObject) {
                return null
            }
            val errorObject: JsonObject = errorElement
            operationResult = JsonUtils.getString(errorObject, "\$t")
            return RsError("error", Strings.translate("Update error")).apply {
                details = operationResult
            }
        }
    }

    constructor(url: String) : this(url, false)

    var json: JsonElement? = null

    /**
     * Passed to the request created at init; retries use the flag given to doRetry instead.
     */
    var manual = false


    protected var textDownloadTask: TextRequest? = null

    var text: String? = null
        private set

    private var debugText: String? = null

    var headers: Map<String, String> = emptyMap()

    init {
        name = "JsonDownloadTask, url=$url"
    }

    fun debugGetData(): String? = debugText

    protected open fun doJsonComplete() {
        return
    }

    private fun onDownloadFinish(e: Event) {
        val task = (e as TaskEvent).task as TextRequest
        // Each request is subscribed once in load, so the listener is removed as soon as it fires.
        task.onFinishSignal.removeLambda(::onDownloadFinish)
        if (!task.isSuccess) return
        // A finish from a request other than the latest is only reported; its text is still
        // parsed.
        if (task != textDownloadTask) {
            ErrorReporter.Debug.apply {
                setText("url", url)
                Log2.log("JsonDownloadTask.onDownloadFinish(), task=${task.hashCode()}, textDownloadTask=${textDownloadTask?.hashCode() ?: 0}")
                report(IllegalStateException("textDownloadTask and task mismatch"))
            }
        }

        val text = checkNotNull(task.text)
        // Raw text is kept only in debug builds, and in text only when the constructor asked for
        // it.
        if (BuildFlags.isDebug) {
            debugText = text
        }

        if (textResultNeeded) {
            this.text = text
        }

        add(JsonParseTask(this, text))
    }

    private fun load(manual: Boolean) {
        Log2.log("JsonDownloadTask.load(), url=$url, this=${hashCode()}")

        // Each retry builds a new request and copies the current settings, so changes to headers
        // or userCanRetryAfterError apply from the next load.
        val task = DownloadTaskFactory.createTextTask(url)
        task.manual = manual
        task.setDebugName("JsonDownloadTask.name=$name")
        task.setParentStack(constructionStack)
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.addLambda(::onDownloadFinish)
        this.textDownloadTask = task
        task.headers = headers
        add(task)
    }

    override fun doInit() {
        // Initialization is checked to happen on the main thread.
        Clock.getMainThread().checkThread()
        load(manual)
    }

    override fun doRetry(manual: Boolean) {
        Log2.log("JsonDownloadTask.doRetry(), url=$url")
        load(manual)
    }

    fun getJsonArray(): JsonArray? {
        // Returns null while nothing has been parsed.
        return JsonHelper.asJsonArray(json ?: return null)
    }

    fun getJsonObject(): JsonObject? {
        // Returns null unless the parsed element is an object, for example when the reply is an
        // array.
        return JsonHelper.asJsonObject(json as? JsonObject ?: return null)
    }
    inner class JsonParseTask(
        private val host: JsonDownloadTask, private val sourceText: String
    ) : AsyncTask(Clock.getBackgroundThread()) {

        private var parsedJson: JsonElement? = null

        /**
         * The host's json and doJsonComplete are touched only when this task succeeded, so a
         * failed parse leaves json unchanged.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)

            if (!isSuccess) {
                return
            }

            host.json = parsedJson
            host.doJsonComplete()
        }


        override fun doRun() {
            try {
                parsedJson = JsonUtils.parse(sourceText)
            } catch (e: SerializationException) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
                return
            }


            val json = parsedJson

            if (json == null) {
                errorFinish(RsError("loadError", Strings.translate("Error"), "json is null"))
                return
            }

            // Only objects are checked for server errors; arrays and primitives pass through.
            if (json is JsonObject) {
                checkNotNull(parsedJson) { "json is null, url=$url" }
                val serverError = JsonDownloadTask.getServerError(json)
                if (serverError != null) {
                    Log2.logError("${this@JsonDownloadTask.name}, server error: $serverError")
                    errorFinish(serverError)
                    return
                }
            }
        }
    }
}
