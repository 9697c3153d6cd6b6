/*
 * Tells the ML server that the sky-mask request named by a DetectionRequest's id and key is
 * finished, by sending an empty POST to that request's done URL on the clock's worker thread. The
 * response body is ignored and only its success flag is logged.
 */
package obrorio

import app.config.HttpClientHolder
import core.Clock
import core.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.task.AsyncTask
import maskmodel.DetectionRequest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class DisposeObroRioResultsTask(private val taskParams: DetectionRequest) : AsyncTask(Clock.workerThread()) {
    override fun doRun() {
        Log.log("DisposeObroRioInferenceResultsTask", "doRun")
        val url = "${YoServer.ML_URL_SCHEME}ml.${YoModel.rootDomain}/q_sky_mask"
        val disposeUrl = "$url/${taskParams.id}/${taskParams.key}/done"
        val request = Request.Builder()
            .url(disposeUrl)
            .post(ByteArray(0).toRequestBody())
            .build()
        try {
            HttpClientHolder.client.newCall(request).execute().use { response ->
                Log.log("DisposeObroRioInferenceResultsTask", "doRun: ok=${response.isSuccessful}")
            }
        } catch (e: Exception) {
            // A network or IO failure is only logged here and is not rethrown.
            Log.logException(e)
        }
    }

}
