package app.eraser

import android.graphics.Bitmap
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The full-size photo and mask of a landscape view, for the sky-edge preview (stand-in: the
 * editor keeps the photo at the size it was decoded at, which is the size it saves, so there is
 * no larger copy to load and both stay null; the preview then uses the photo data's bitmaps).
 */
class MaskProcessor(private val view: LandscapeViewInfo) {
    /** Loads the full-size photo and mask; with nothing larger to load it finishes when started. */
    fun createLoadTask(): Task2 = FunctionTask {}

    fun baseBitmap(): Bitmap? = null

    fun previewBitmap(): Bitmap? = null
}
