package landscape.thumbnail

import android.net.Uri
import core.Clock
import java.io.File
import rs.lib.mp.task.AsyncTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the thumbnail file of a landscape from the photo in its archive at [uri], on the
 * background thread; [thumbnailFile] is the file once done, null when the archive had no photo.
 */
class ThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val info: LandscapeInfo,
    private val thumbnailPath: String
) : AsyncTask(Clock.backgroundThread()) {
    @Volatile
    private var file: File? = null

    override fun doRun() {
        file = LandscapeThumbnailHelper().createThumbnail(uri, info, width, height, thumbnailPath)
    }

    fun thumbnailFile(): File? = file
}
