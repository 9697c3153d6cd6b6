package access

import android.content.Intent

/** Routes the result of the activity started with [requestCode] to [callback], once. */
class ActivityResultHandler(@JvmField val requestCode: Int) {
    fun interface Callback {
        fun onResult(resultCode: Int, data: Intent?)
    }

    @JvmField
    var callback: Callback? = null

    /** True when the result was this handler's. */
    fun handle(requestCode: Int, resultCode: Int, data: Intent?, extra: Any?): Boolean {
        if (requestCode != this.requestCode) return false
        val callback = this.callback ?: return false
        this.callback = null
        callback.onResult(resultCode, data)
        return true
    }

    fun clear() {
        callback = null
    }
}
