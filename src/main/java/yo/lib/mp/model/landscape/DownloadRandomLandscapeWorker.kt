/*
 * Runs as a WorkManager worker that chooses a random landscape from the server, fetches and loads
 * its manifest, then queues separate download jobs for the landscape's image files. Each step adds
 * its task to one composite task. startWork waits for the model to load and asks the server for a
 * random id. Ids already current or in history are sent back to the server up to three times
 * before falling back. The composite task's outcome becomes the worker Result. The short id and
 * the retry counter are shared between the steps and hold only for one run.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import core.AppContext
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import core.log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.Logger
import rs.lib.mp.json.JsonDownloadTask
import app.json.JsonUtil
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeWorker (context: Context, params: WorkerParameters): ListenableWorker(context, params) {

    /**
     * Set only by onLandscapeShortIdKnown. createLandsapeFileDownloadRequest and
     * onManifestLoadDone read it through checkNotNull, so they must run after that call.
     */
    private var landscapeShortId: String? = null
    /**
     * Made anew in each startWork call. onStopped checks isInitialized because a stop can arrive
     * before startWork has run.
     */
    private lateinit var compositeTask: TaskBase
    /**
     * Counts server re-randomize calls made because of duplicates. It is reset to 0 in startWork,
     * so the limit of 3 holds for each run.
     */
    private var randomizeVistaLandscapeAttemptCount  = 0

    companion object {
        /**
         * The request carries empty input data and runs only on a connected network. The one-hour
         * linear backoff applies when startWork returns Result.retry(). The caller must build and
         * enqueue the returned builder.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val data = Data.Builder().build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }
    }

    /**
     * Makes a FileDownloadWorker job that saves one named file into the cache directory of the
     * current landscape.
     */
    private fun createLandsapeFileDownloadRequest(fileName: String): OneTimeWorkRequest {
        val landscapeShortId = checkNotNull(this.landscapeShortId)
        val dir = File(LandscapeServer.resolveCachePath(landscapeShortId))
        val url = LandscapeServer.resolvePhotoFileUrl(landscapeShortId, fileName)
        val request = with(FileDownloadWorker.createRequest(url, dir)) {
            setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            // The second setBackoffCriteria call replaces the first, so debug builds retry every
            // 10 seconds instead of every hour.
            if (BuildFlags.isDebug) {
                setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            }
            build()
        }
        return request
    }

    /**
     * Downloads the manifest file into the landscape's cache path. The callback only continues on
     * success, so a failed download ends the chain at this step.
     */
    private fun downloadManifest(shortId: String) {
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val fileEntry = FileEntry(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadTask(url, fileEntry)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (task.isSuccess) {
                    onManifestDownloadDone(checkNotNull(task.resultFile))
                }
            }
        }
        compositeTask.add(task)
    }

    private fun onLandscapeShortIdKnown(landscapeShortId: String) {
        log("random-landscape onLandscapeShortIdKnown(), shortId=$landscapeShortId")
        Logger.track(compositeTask)
        this.landscapeShortId = landscapeShortId
        downloadManifest(landscapeShortId)
    }

    private fun onManifestDownloadDone(manifestFile: FileEntry) {
        // The load task gets the folder URI, the parent of the manifest file, not the file itself.
        val path = Uri.fromFile(manifestFile.file.parentFile).toString()
        val task = LandscapeManifestDiskLoadTask(path)
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                if (!task.isSuccess) {
                    log("onManifestLoadDone(), error=${task.error}, isCancelled=${task.isCancelled}")
                    return
                }
                onManifestLoadDone(checkNotNull(task.result))
            }
        })
        compositeTask.add(task)
    }

    /**
     * Tells the random controller that the next landscape is ready before its files are
     * downloaded. Photo and mask are always requested. Depth and parallax maps are requested only
     * if the default view declares them, so a view with depth info but no parallax info gives 3
     * requests.
     */
    private fun onManifestLoadDone(manifest: LandscapeManifest) {
        with(YoModel.landscapeManager.randomController) {
            onNextReady(LandscapeServer.resolvePhotoLandscapeId(checkNotNull(landscapeShortId)))
        }

        val requests = ArrayList<OneTimeWorkRequest>()
        requests += createLandsapeFileDownloadRequest("photo.jpg")
        requests += createLandsapeFileDownloadRequest("mask.png")
        manifest.defaultView.let {
            if (it.depthInfo != null) {
                requests += createLandsapeFileDownloadRequest("depth_map.jpg")
            }
            if (it.parallaxInfo != null) {
                requests += createLandsapeFileDownloadRequest("parallax_map.jpg")
            }
        }

        // beginWith with a list starts these jobs together as one chain. They run apart from this
        // worker, so this worker can succeed before the files arrive.
        WorkManager.getInstance(AppContext.context).beginWith(requests).enqueue()
        log("enqueue landscape file downloads, landscapeId=$landscapeShortId, requests.size=${requests.size}")
    }

    private fun onVistaLandscapeIdReady(inputShortId: String) {
        log("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=$inputShortId")
        val shortId: String
        val randomController = YoModel.landscapeManager.randomController
        val landscapeId = LandscapeServer.resolvePhotoLandscapeId(inputShortId)
        log("random-landscape onVistaLandscapeIdReady(), shortId=$inputShortId, currentId=${randomController.currentId}")
        // A landscape counts as a duplicate if it matches the current id or any entry of the
        // history list.
        var isDuplicate = landscapeId == randomController.currentId
        if (isDuplicate) {
            log("current duplicate $landscapeId")
        }
        val historyList = randomController.historyList
        if (!isDuplicate) {
            for (id in historyList) {
                if (landscapeId == id) {
                    log("history duplicate $id")
                    isDuplicate = true
                }
            }
        }
        if (isDuplicate) {
            // Ask the server for another landscape a few times, then fall back to the latest history entry
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(landscapeId)
                randomizeVistaLandscapeAttemptCount++
                return;
            }
            // With the counter at 0, 1 and 2, a duplicate leads to a new server call. The fourth
            // duplicate in a row reaches this line and takes history[0], or the input id if the
            // history is empty.
            shortId = if (historyList.isEmpty()) {
                inputShortId
            } else {
                LandscapeServer.getShortId(historyList[0])
            }
        } else {
            shortId = inputShortId
        }
        onLandscapeShortIdKnown(shortId)
    }

    private fun randomizeVistaLandscapeOnServer(shortId: String) {
        // The request URL is the script URL with base params, plus the short form of the rejected
        // or current id and the controller's counter.
        var url = LandscapeServer.addBaseParams(LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL)
        log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=$url")
        val randomController = YoModel.landscapeManager.randomController
        url += "&current=" + LandscapeServer.getShortId(shortId)
        url += "&counter=" + randomController.counter
        val task = JsonDownloadTask(url)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=${task.isSuccess}")
                if (task.isSuccess) {
                    val json = checkNotNull(task.json).jsonObject
                    val newShortId = JsonUtil.getString(json, "id")
                    // A reply without "id" ends the composite task with an error, which startWork
                    // turns into Result.retry().
                    if (newShortId == null) {
                        compositeTask.errorFinish(RsError("error", "shortId is null"))
                    }
                    else {
                        onVistaLandscapeIdReady(newShortId)
                    }
                }
            }
        }
        compositeTask.add(task)
    }

    override fun onStopped() {
        // Cancelling is posted to the Clock thread controller, not done on the thread that calls
        // onStopped.
        Clock.getThreadController().post {
            if (this::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    /**
     * The string returned from the getFuture block is only a debug label for the future.
     */
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            log("random-landscape DownloadRandomLandscapeWorker.startWork()")
            randomizeVistaLandscapeAttemptCount = 0
            compositeTask = TaskBase()
            compositeTask.setName("DownloadRandomLandscapeWorker")
            compositeTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    log("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=${landscapeShortId}")
                    if (!compositeTask.isSuccess) {
                        log("random-landscape error=${compositeTask.error}, cancelled=${compositeTask.isCancelled}")
                    }
                    // Cancellation is checked before the error, so a cancelled run is reported as
                    // cancelled and not retried.
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                    }
                    else if (compositeTask.error != null) {
                        completer.set(Result.retry())
                    }
                    else {
                        completer.set(Result.success())
                    }
                }
            }

            // Start randomizing once the model has finished loading
            YoModel.loadTask.runWhenFinished {
                // If the model load fails, no random id is requested.
                if (!it.isSuccess) return@runWhenFinished
                log("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
                val randomController = YoModel.landscapeManager.randomController
                randomizeVistaLandscapeOnServer(randomController.currentId)
            }
            // Adding the load task keeps the composite task from running without the model being
            // part of it.
            compositeTask.add(YoModel.loadTask)

            try {
                compositeTask.start()
            }
            catch (e: Exception) {
                ErrorReporter.report(e)
                completer.set(Result.failure())
            }
            "Random landscape download"
        }
    }

}
