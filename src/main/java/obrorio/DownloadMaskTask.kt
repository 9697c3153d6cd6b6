/*
 * Fetches, with a blocking GET, the current state of one sky-mask request from the ML server and
 * stores it as a MaskResult that compute() returns. The response's content type decides the
 * outcome: an image body becomes the mask bytes, and a JSON body is parsed into a MaskInfo status.
 * Anything else, including an HTTP error, a parse failure or an exception, leaves the result null.
 * The owner reads compute() after the task finishes to decide whether to poll again.
 */
package obrorio

import app.config.HttpClientHolder
import app.log.SkyLog
import stats.StatsTracker
import maskmodel.DetectionRequest
import maskmodel.MaskInfo
import maskmodel.MaskResult
import okhttp3.Request
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.ValueTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Downloads the mask or the task status from the ML server
 */
internal class DownloadMaskTask(private val taskParams: DetectionRequest) : ValueTask() {

    /**
     * Stays null until doRun stores a mask or a status, so null after the run means the download
     * failed.
     */
    private var result: MaskResult? = null

    override fun compute(): MaskResult? = result

    fun setResult(value: MaskResult?) {
        result = value
    }

    override fun doRun() {

        val url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask"
        val downloadMaskUrl = "$url/${taskParams.id}/${taskParams.key}"
        val request = Request.Builder()
            .url(downloadMaskUrl)
            .get()
            .build()

        try {
            val response = HttpClientHolder.client.newCall(request).execute()
            if (!response.isSuccessful) {
                StatsTracker.trackError("downloadMaskHttp")
                response.close()
                return
            }

            val bytes = response.body?.byteStream()?.readBytes()
            val contentType = response.body?.contentType()?.toString().orEmpty()
            if (bytes != null) {
                // Only content types containing "image" or "json" produce a result; any other type
                // falls through to the error tracking below.
                when {
                    contentType.contains("image") -> {
                        StatsTracker.trackResponse(response)
                        val result = MaskResult()
                        result.bytes = bytes
                        setResult(result)
                        return
                    }

                    contentType.contains("json") -> {
                        val jsonString = String(bytes, Charsets.UTF_8)
                        val json = JsonUtils.parse(jsonString)
                        val info = MaskInfo.parse(json) ?: run {
                            StatsTracker.trackError("downloadMaskJsonParse")
                            return
                        }
                        val result = MaskResult()
                        result.info = info
                        setResult(result)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            StatsTracker.trackError("downloadMaskIO")
            SkyLog.logException(e)
            return
        }
        // Reached when the body was null or of an unhandled type; JSON parse failures and IO
        // errors return earlier and are tracked under their own names.
        if (compute() == null) {
            StatsTracker.trackError("downloadMask")
        }
    }

}
