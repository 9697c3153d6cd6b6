/*
 * Starts the system folder picker and reports how it ended to one-shot callbacks. request points
 * the result handler's callback at onFolderPicked, then launches the picker under the handler's
 * request code. A non-OK result or a missing uri gives CANCELLED. Otherwise the app keeps read and
 * write access to the tree, hands the uri to landscape storage, and then gives OK.
 */
package storage

import access.ActivityResultHandler
import access.StorageRequest
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.services.Services

/**
 * Asks the user for a folder where landscapes are kept (the system's folder picker) and tells the
 * registered callbacks how it went, once per request.
 */
class StorageController(private val fragment: Fragment, private val resultHandler: ActivityResultHandler) {
    enum class Result {
        OK,
        CANCELLED
    }

    fun interface ResultCallback {
        fun onResult(result: Any?)
    }

    class Callbacks {
        private val list = ArrayList<ResultCallback>()

        fun register(callback: ResultCallback) {
            list.add(callback)
        }

        /**
         * The list is copied and cleared before any call, so a callback that registers again from
         * inside onResult waits for the next result and is not called in this loop.
         */
        internal fun dispatch(result: Result) {
            val callbacks = ArrayList(list)
            list.clear()
            callbacks.forEach { it.onResult(result) }
        }
    }

    @JvmField
    val resultCallbacks = Callbacks()

    fun request(request: StorageRequest) {
        // Each request replaces the handler's callback, so only the latest request's
        // onFolderPicked runs.
        resultHandler.callback = ActivityResultHandler.Callback { resultCode, data -> onFolderPicked(resultCode, data) }
        fragment.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), resultHandler.requestCode)
    }

    private fun onFolderPicked(resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            resultCallbacks.dispatch(Result.CANCELLED)
            return
        }
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // The persistable grant keeps access to the chosen tree after the app restarts, and it
        // must be taken before storage is initialized with the uri.
        fragment.requireContext().contentResolver.takePersistableUriPermission(uri, flags)
        Services.landscapeStorage.initializeWithUri(uri.toString())
        resultCallbacks.dispatch(Result.OK)
    }
}
