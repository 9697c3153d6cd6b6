package util

import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifReader {
    /** The EXIF orientation of the photo in [stream]; "normal" when it has none or can't be read. */
    @JvmStatic
    fun readOrientation(stream: InputStream?): Int {
        if (stream == null) return ExifInterface.ORIENTATION_NORMAL
        return try {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }
}
