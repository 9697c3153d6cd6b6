package horizon

import core.Clock
import landscape.photo2.PhotoData
import rs.lib.mp.task.AsyncTask

/**
 * Finds a photo's horizon from its sky mask: the lowest row that is at least half sky, or the
 * photo's mid-height when there is no mask or no such row. The level is written to the
 * landscape's default view (in saved-photo pixels) when the task finishes, before its finish
 * listeners run.
 */
class HorizonLevelTask(private val photoData: PhotoData) : AsyncTask(Clock.workerThread()) {
    private var level = -1

    init {
        onFinishSignal.addOnce {
            if (isCancelled || level == -1) return@addOnce
            val info = checkNotNull(photoData.landscapeInfo)
            val manifest = info.manifest.copy()
            manifest.defaultView.horizonLevel = level
            info.manifest = manifest
        }
    }

    override fun doRun() {
        val photo = photoData.photo ?: return
        var row = photo.height / 2f
        val mask = photoData.mask
        if (mask != null) {
            val pixels = IntArray(mask.width)
            for (y in mask.height - 1 downTo 0) {
                mask.getPixels(pixels, 0, mask.width, 0, y, mask.width, 1)
                if (pixels.count { (it shr 16 and 0xff) > 127 } * 2 >= mask.width) {
                    row = (y + 1) * photo.height / mask.height.toFloat()
                    break
                }
            }
        }
        level = (row * photoData.scale).toInt()
    }
}
