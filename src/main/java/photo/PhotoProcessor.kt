package photo

import android.content.Context
import java.io.File

/** The folder where photos are worked on (copied out of archives, scaled) before they are kept. */
class PhotoProcessor(private val context: Context) {
    val workDir: File
        get() = File(context.cacheDir, "photos").also { it.mkdirs() }

    companion object {
        /** The power of two at most [size] (at least it, with [preserveScale]) to decode a picture [size] times smaller. */
        @JvmStatic
        fun calcSampleSize(size: Int, preserveScale: Boolean): Int {
            if (size <= 0) return 1
            val log2 = Math.log(size.toDouble()) / Math.log(2.0)
            return Math.pow(2.0, if (preserveScale) Math.ceil(log2) else Math.floor(log2)).toInt()
        }
    }
}
