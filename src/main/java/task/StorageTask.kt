package task

import app.landscape.MoveLandscapesToPermittedStorageTask

/**
 * Moves the landscapes kept in the app's own folders to the storage the user permitted, showing
 * progress meanwhile; [onComplete] runs once the move is over.
 */
class StorageTask {
    @JvmField
    var progressListener: ((Boolean) -> Unit)? = null

    @JvmField
    var onComplete: (() -> Unit)? = null

    private var task: MoveLandscapesToPermittedStorageTask? = null

    /** The moved landscapes by their former id. */
    fun getFileMap(): Map<String, MoveLandscapesToPermittedStorageTask.LandscapeFile> = task?.landscapeFiles ?: emptyMap()

    fun start() {
        val task = MoveLandscapesToPermittedStorageTask()
        this.task = task
        progressListener?.invoke(true)
        task.onFinishSignal.addOnce {
            progressListener?.invoke(false)
            if (!task.isCancelled) onComplete?.invoke()
        }
        task.start()
    }

    fun cancel() {
        task?.let { if (!it.isFinished) it.cancel() }
    }
}
