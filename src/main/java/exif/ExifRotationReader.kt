package exif

import androidx.exifinterface.media.ExifInterface
import util.ExifReader
import java.io.InputStream

/** The clockwise turn in degrees that makes the photo in a stream upright, by its EXIF orientation. */
object ExifRotationReader {
    @JvmStatic
    fun readRotation(stream: InputStream): Int = when (ExifReader.readOrientation(stream)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
