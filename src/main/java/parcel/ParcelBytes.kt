package parcel

import android.os.Parcel

/**
 * The bytes this text takes when written into a Parcel, as it travels in a Bundle between
 * screens; used to watch the size of screen arguments.
 */
fun String.toParcelBytes(): ByteArray {
    val parcel = Parcel.obtain()
    try {
        parcel.writeString(this)
        return parcel.marshall()
    } finally {
        parcel.recycle()
    }
}
