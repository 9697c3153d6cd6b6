package viewmodel

import action.SkyAction
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import app.log.SkyLog
import core.Clock
import detection.DetectionError
import detection.DetectionTask
import landscape.FileLandscapeRepository
import landscape.LandscapeMigrationHelper
import landscape.photo2.PhotoData
import maskmodel.DetectionRequest
import message.Log2
import obrorio.DisposeObroRioResultsTask
import rs.lib.mp.event.Signal
import rs.lib.mp.task.AsyncTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The photo editor's state, shared by its screens: the photo being made a landscape, the step
 * shown ([action]), the sky detection, and the save that ends the edit as a landscape file among
 * the user's landscapes ("my" landscapes folder).
 */
class EraserViewModel : ViewModel() {
    /** The progress is shown (true) or hidden (false). */
    @JvmField
    val events = Signal<Any?>()

    @JvmField
    var messageListener: ((Log2) -> Unit)? = null

    @JvmField
    var landscapeListener: ((Boolean) -> Unit)? = null

    @JvmField
    var exitListener: (() -> Unit)? = null

    /** The step to show changed. */
    @JvmField
    val onActionChanged = Signal<SkyAction>()

    /** The edit is over: the id of the saved landscape, or null when nothing was saved. */
    @JvmField
    val onFinish = Signal<String?>()

    var photoData: PhotoData? = null

    var action = SkyAction.ERASER_CHOICE
        set(value) {
            if (field == value) return
            field = value
            onActionChanged.dispatch(value)
        }

    /** Why the last detection failed, null when it did not. */
    var lastError: DetectionError? = null
        private set

    private var detectionTask: DetectionTask? = null
    private var isChoiceMade = false
    var isSaving = false
        private set

    val isRunning: Boolean
        get() = detectionTask?.isFinished == false

    fun isDirty(): Boolean = photoData?.edited == true && !isSaving

    /** Leaves the photo as it was before the edit. */
    fun discard() {
        photoData?.edited = false
    }

    fun startServerDetection(): DetectionTask = startDetection(null)

    /** Detects the sky anew, or asks the server for the job of [request] again. */
    fun startDetection(request: DetectionRequest?): DetectionTask {
        val task = DetectionTask(checkNotNull(photoData), request)
        detectionTask = task
        task.onFinishSignal.addOnce {
            lastError = task.error
            task.maskInfo?.taskParams?.let { DisposeObroRioResultsTask(it).start() }
        }
        task.start()
        return task
    }

    fun cancel() {
        detectionTask?.cancel()
    }

    /** The server's mask is taken: the landscape keeps the sky cut by it, and the edit goes on. */
    fun completeDetection() {
        val info = checkNotNull(photoData?.landscapeInfo)
        val manifest = info.manifest.copy()
        manifest.defaultView.wantSky = true
        manifest.defaultView.wasSkyAutoMasked = true
        manifest.defaultView.resetMaskBlur()
        info.manifest = manifest
        checkNotNull(photoData).commit()
        isChoiceMade = true
        action = SkyAction.ROTATE
    }

    /** The sky is cut by hand (or not at all): the edit goes on without the server's mask. */
    fun finishManualMask() {
        isChoiceMade = true
        action = SkyAction.ROTATE
    }

    /** Goes to [action] once the sky was chosen, unless the edit is past it already. */
    fun requestAction(action: SkyAction) {
        if (isChoiceMade && action.ordinal > this.action.ordinal) this.action = action
    }

    /** The step after [action]; after the last one the landscape is saved. */
    fun startAction(action: SkyAction) {
        val next = SkyAction.values().getOrNull(action.ordinal + 1)
        if (next == null) save() else this.action = next
    }

    /** The mask at [url] is kept for another try at the server's job. */
    fun retryWithMask(url: String?) {
        SkyLog.info(TAG, "retryWithMask: url=%s", url)
    }

    fun refreshLandscape() {
        photoData?.landscapeInfo?.apply()
    }

    /** Ends the edit without saving. */
    fun exitSilently() {
        onFinish.dispatch(null)
    }

    /**
     * Saves the photo, its mask (when the sky is cut) and the manifest as a landscape file in the
     * user's landscapes folder, then ends the edit with the new landscape's id.
     */
    fun save() {
        if (isSaving) return
        val photoData = checkNotNull(photoData)
        val info = checkNotNull(photoData.landscapeInfo)
        val photo = checkNotNull(photoData.photoBitmap)
        val manifest = info.manifest.copy()
        if (manifest.name == null) manifest.name = "landscape"
        manifest.defaultView.width = photo.width
        manifest.defaultView.height = photo.height
        val mask = if (manifest.defaultView.wantSky) photoData.maskBitmap else null
        // the manifest belongs to the main thread: the file gets its text and name from here
        val name = checkNotNull(manifest.name)
        val json = manifest.serializeToString()
        isSaving = true
        events.dispatch(true)
        var file: File? = null
        val task = object : AsyncTask(Clock.workerThread()) {
            override fun doRun() {
                val dir = FileLandscapeRepository.getCategoryFile(1)
                File(dir.path).mkdirs()
                val target = File(dir.path, LandscapeMigrationHelper.uniqueFileName(name, dir))
                ZipOutputStream(FileOutputStream(target)).use { zip ->
                    zip.putNextEntry(ZipEntry("landscape.ywlj"))
                    zip.write(json.toByteArray())
                    zip.putNextEntry(ZipEntry("photo.jpg"))
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, zip)
                    if (mask != null) {
                        zip.putNextEntry(ZipEntry("mask.png"))
                        mask.compress(Bitmap.CompressFormat.PNG, 100, zip)
                    }
                }
                file = target
            }
        }
        task.onFinishSignal.addOnce {
            events.dispatch(false)
            val saved = file
            if (saved == null) {
                isSaving = false
                messageListener?.invoke(Log2("Error", 1))
                return@addOnce
            }
            val landscape = LandscapeInfo(LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(saved.absolutePath))
            landscape.localPath = saved.absolutePath
            landscape.manifest = manifest
            LandscapeInfoCollection.put(landscape)
            photoData.edited = false
            onFinish.dispatch(landscape.id)
        }
        task.start()
    }

    override fun onCleared() {
        cancel()
        super.onCleared()
    }

    companion object {
        private const val TAG = "EraserViewModel"
    }
}
