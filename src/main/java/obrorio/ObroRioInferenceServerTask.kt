/*
 * Drives one sky-mask inference on the ML server as a chain of child tasks. It either uploads a
 * photo or starts from an existing request, then alternates waiting and downloading until a mask
 * image arrives or it gives up. Each child's finish signal calls a handler that picks the next
 * child, so control runs upload, wait, download, wait, download and so on. The mask bytes land in
 * mask, and the latest server status lands in status, whose taskParams identify the request for
 * every download. A failed status, a missing result or more than five status replies from
 * downloads ends the task with an RsError.
 */
package obrorio

import maskmodel.DetectionRequest
import maskmodel.MaskInfo
import maskmodel.MaskResult
import app.log.SkyLog
import stats.StatsTracker
import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WaitTask
import kotlin.math.min

class ObroRioInferenceServerTask : TaskBase {
    /**
     * Photo bytes to be uploaded to the server.
     */
    private var photoBytes: ByteArray? = null

    /**
     * Parameters of the request to get mask from the server if photo is not provided.
     */
    private var taskParams: DetectionRequest? = null

    /**
     * The mask image bytes.
     */
    var mask: ByteArray? = null
        private set

    /**
     * The latest status of the server process.
     */
    var status: MaskInfo? = null
        private set

    /**
     * Counts status (JSON) replies received from downloads; the status returned by the upload is
     * not counted.
     */
    private var requestCount = 0
    private var startTime = 0L
    private var downloadFailed = false
    private var waitTask: Task2? = null
    private var downloadTask: DownloadMaskTask? = null

    constructor() {
    }

    constructor(photoBytes: ByteArray) {
        this.photoBytes = photoBytes
        this.taskParams = null
    }

    constructor(taskParams: DetectionRequest) {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    override fun doInit() {
        startTime = Clock.now()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        }
        else if (taskParams is DetectionRequest) {
            // Seeds status so that submitDownloadMaskTask, which reads status.taskParams, can poll
            // at once without an upload.
            status = MaskInfo(1L, checkNotNull(taskParams), null, null)
            submitDownloadMaskTask()
        }
        else {
            // Reached by the no-argument constructor, which sets neither input.
            throw Error("Not implemented")
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        StatsTracker.trackDuration("total", Clock.now() - startTime)
    }

    private fun handleDownloadMaskResult(value: MaskResult?) {
        if (isCancelled()) return
        SkyLog.d("ObroRioInferenceServerTask", "handleDownloadMaskResult: $value")
        if (value == null) {
            errorFinishThreadSafe(RsError("maskDownloadError"))
            return
        }
        // A status reply means the mask is not ready, so it is counted and another wait follows.
        // Mask bytes are stored, and no further child is submitted.
        if (value.info != null) {
            requestCount++
            handleTaskStatus(value.info!!)
        }
        else if (value.bytes != null) {
            mask = value.bytes
        }
        else {
            errorFinishThreadSafe(RsError("maskDownloadError"))
        }
    }

    private fun handleTaskStatus(status: MaskInfo?) {
        SkyLog.d("ObroRioInferenceServerTask", "handleTaskStatus: status=$status, requestCount=$requestCount")
        // The !! throws on null; the only caller passes value.info after checking it for null.
        if ("failed" == status!!.status) {
            errorFinishThreadSafe(RsError("inferenceError", status.detail))
            return
        }
        // Give up after 5 status responses.
        if (requestCount > 5) {
            StatsTracker.trackError("coupons_5")
            errorFinishThreadSafe(RsError("maskDownloadError"))
            return
        }
        this.status = status
        StatsTracker.trackWait(status.waitMillis)

        // Wait for the result to be ready.
        submitWaitTask(status.waitMillis)
    }

    private fun handleUploadPhotoResult(value: MaskResult) {
        SkyLog.d("ObroRioInferenceServerTask", "handleUploadPhotoResult: $value")
        if (value.bytes != null) {
            mask = value.bytes
            return
        }
        // Mask bytes are stored even after cancellation; this check only guards submitting further
        // work.
        if (isCancelled()) return

        // A result with neither bytes nor info gets no next child and no error here.
        val info = value.info ?: return
        if ("failed" == info.status) {
            errorFinishThreadSafe(RsError("inferenceError", info.detail))
            return
        }

        status = info
        StatsTracker.trackWait(info.waitMillis)
        submitWaitTask(info.waitMillis)
    }

    private fun handleUploadPhotoError() {
        SkyLog.d("ObroRioInferenceServerTask", "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error"))
    }

    private fun handleWaitTaskFinish() {
        SkyLog.d("ObroRioInferenceServerTask", "onWaitTaskFinish")
        if (isCancelled()) return
        if (downloadFailed) {
            errorFinishThreadSafe(RsError("maskDownloadError"))
            return
        }
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        SkyLog.d("ObroRioInferenceServerTask", "submitDownloadMaskTask")
        val task = DownloadMaskTask(checkNotNull(status?.taskParams))
        downloadTask = task
        task.onFinishSignal.add {
            val result = checkNotNull(downloadTask).compute()
            handleDownloadMaskResult(result)
        }
        add(task, true)
    }

    private fun submitUploadPhotoTask() {
        SkyLog.d("ObroRioInferenceServerTask", "submitUploadPhotoTask:")
        val task = PhotoUploadTask(checkNotNull(photoBytes))
        task.onFinishSignal.add {
            val result = task.compute()
            if (result == null) {
                handleUploadPhotoError()
            }
            else {
                handleUploadPhotoResult(result)
            }
        }
        add(task, true)
    }

    private fun submitWaitTask(millis: Long) {
        SkyLog.d("ObroRioInferenceServerTask", "submitWaitTask: $millis (${millis/1000} sec)")
        StatsTracker.trackDuration("wait", millis)
        // Limit the wait time to 1 minute.
        val time = min(millis, 60 * 1000L)
        val task = WaitTask(time)
        task.onFinishSignal.add { this.handleWaitTaskFinish() }
        waitTask = task
        add(task)
    }

}
