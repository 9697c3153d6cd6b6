/*
 * Uploads photo bytes to the ML server's sky-mask endpoint as a multipart form with a blocking
 * POST, and keeps the reply as a MaskResult for compute(). The body is wrapped in a progress
 * listener so that the time from upload start to finish is tracked in stats. An image reply
 * becomes the mask bytes and a JSON reply becomes a MaskInfo status. An HTTP error, a parse
 * failure, an unknown content type or an exception leaves the result null, which the owner treats
 * as an upload error.
 */
package obrorio

import app.config.HttpClientHolder
import app.log.SkyLog
import app.network.ProgressRequestBody
import stats.StatsTracker
import core.Clock
import maskmodel.MaskInfo
import maskmodel.MaskResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.ValueTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Uploads a photo to ML server
 */
internal class PhotoUploadTask(private val photoBytes: ByteArray) : ValueTask() {

    private var result: MaskResult? = null

    override fun compute(): MaskResult? = result

    fun setResult(value: MaskResult?) {
        result = value
    }

    override fun doRun() {

        val multiBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", RequestBody.create("image/jpeg".toMediaTypeOrNull(), photoBytes))
            .addFormDataPart("k_blur", "1")
            .addFormDataPart("s_blur", "1")
            .build()

        val url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask"
        // The client id goes in the cid query parameter, and this URL is the one the photo is
        // posted to.
        val downloadMaskUrl = "$url?cid=${YoServer.getClientId()}"

        // Shared by the listener callbacks: onStarted records the start time and onFinished
        // measures the duration from it.
        var startTime: Long = 0
        val listener = object : ProgressRequestBody.ProgressListener {
            override fun onStarted() {
                SkyLog.d("ObroRioInferenceServerTask", "photo upload started: ${multiBody.contentLength()} bytes ")
                startTime = Clock.now()
            }

            // Intermediate progress is ignored; only the start and the end are used.
            override fun onProgress(progress: Int) {
            }

            override fun onFinished() {
                SkyLog.d("ObroRioInferenceServerTask", "photo upload finished")
                StatsTracker.trackDuration("photo upload", Clock.now() - startTime)
            }
        }

        val request = Request.Builder()
            .url(downloadMaskUrl)
            .post(ProgressRequestBody(multiBody, listener))
            .build()

        try {
            val response = HttpClientHolder.client.newCall(request).execute()
            if (!response.isSuccessful) {
                StatsTracker.trackError("photoUploadHttp")
                response.close()
                return
            }

            // The whole body is read into memory before its type is checked.
            val bytes = response.body?.byteStream()?.readBytes()
            val contentType = response.body?.contentType()?.toString().orEmpty()
            if (bytes != null) {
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
                            StatsTracker.trackError("photoUploadJsonParse")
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
            SkyLog.logException(e)
            StatsTracker.trackError("photoUploadIO")
            return
        }
        // Only reached when the body is null or its type is neither image nor JSON.
        if (compute() == null) {
            StatsTracker.trackError("photoUpload")
        }
    }

}
