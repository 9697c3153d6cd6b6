package results

import android.app.Activity

/** An activity's result code as a value: ok, cancelled, or another (first user) code. */
enum class ResultCodes {
    OK,
    CANCELED,
    OTHER;

    companion object {
        @JvmStatic
        fun fromInt(code: Int): ResultCodes = when (code) {
            Activity.RESULT_OK -> OK
            Activity.RESULT_CANCELED -> CANCELED
            else -> OTHER
        }
    }
}
