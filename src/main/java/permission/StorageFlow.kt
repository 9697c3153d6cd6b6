package permission

import access.MigrationRequest
import access.ResultDispatcher
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.services.Services
import rs.lib.mp.event.Signal

/**
 * Asks the user for a folder the app may keep landscapes in (the system's folder picker), for a
 * storage migration; a granted folder becomes the landscape storage, and [onFinished] gets OK,
 * CANCELLED otherwise.
 */
class StorageFlow(private val fragment: Fragment, private val dispatcher: ResultDispatcher) {
    enum class Result {
        OK,
        CANCELLED,
    }

    @JvmField
    val onFinished = Signal<Result>()

    fun start(request: MigrationRequest) {
        dispatcher.onResult = { resultCode, data ->
            val uri = data?.data?.takeIf { resultCode == Activity.RESULT_OK }
            uri?.let { Services.landscapeStorage.initializeWithUri(it.toString()) }
            finish(uri != null)
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        try {
            fragment.startActivityForResult(intent, dispatcher.requestCode)
        } catch (e: Exception) {
            finish(false)
        }
    }

    private fun finish(granted: Boolean) {
        dispatcher.onResult = null
        onFinished.dispatch(if (granted) Result.OK else Result.CANCELLED)
    }
}
