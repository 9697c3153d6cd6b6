package access

import android.content.Intent

/** Landscapes kept where the app may no longer read them, to be moved to its own storage. */
class MigrationRequest(@JvmField val landscapeIds: List<String>) {
    @JvmField
    var message: String? = null
}

/** Takes activity results of one [requestCode] and hands them to [onResult]; others pass by. */
class ResultDispatcher(@JvmField val requestCode: Int) {
    @JvmField
    var onResult: ((Int, Intent?) -> Unit)? = null

    /** True when the result was this dispatcher's and it took it. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, extra: Any?): Boolean {
        if (requestCode != this.requestCode) return false
        val handler = onResult ?: return false
        handler(resultCode, data)
        return true
    }
}
