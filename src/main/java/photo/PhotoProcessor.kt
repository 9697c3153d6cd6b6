package photo

import android.content.Context
import java.io.File

/** The folder where photos are worked on (copied out of archives, scaled) before they are kept. */
class PhotoProcessor(private val context: Context) {
    val workDir: File
        get() = File(context.cacheDir, "photos").also { it.mkdirs() }
}
