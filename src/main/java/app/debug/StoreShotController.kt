package app.debug

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Toast
import core.Logger
import yo.app.MainActivity2
import java.io.File
import java.io.FileOutputStream

/**
 * Takes the store's screenshots of the main window (overflow menu "Store shots", media capture
 * builds only): each [start] draws the activity's window into a bitmap and saves it as a PNG in
 * the app's files, folder "store_shots", numbered in the order taken.
 */
class StoreShotController(private val window: MainActivity2) {
    var count = 0
        private set

    /** Returns the file written, or null when the window has no size yet. */
    fun start(): File? {
        val view = window.activity.window.decorView
        if (view.width <= 0 || view.height <= 0) {
            Logger.warn("StoreShotController", "window not laid out, no shot taken")
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File(window.context.filesDir, "store_shots")
        dir.mkdirs()
        count++
        val file = File(dir, "shot_$count.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        Logger.log("StoreShotController", "saved %s", file.path)
        Toast.makeText(window.context, file.name, Toast.LENGTH_SHORT).show()
        return file
    }
}
