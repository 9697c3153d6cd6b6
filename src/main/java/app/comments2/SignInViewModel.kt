/*
 * Drives a sign-in flow between UI callbacks and SignInService. signIn hands the service's intent
 * to launcher with REQUEST_CODE_SIGN_IN. onActivityResult reads the result and reports a display
 * name straight to successListener. Otherwise it passes an email to requestAccessToken, which
 * calls getAuthUrl on the IO dispatcher and reports its return value. signInClient must be set
 * before signIn or onActivityResult, since both use checkNotNull, and onCleared cancels the job
 * and drops every listener.
 */
package app.comments2

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.signin.SignInService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import app.log2.CommentLog

class SignInViewModel : ViewModel() {

    var loadingListener: ((Boolean) -> Unit)? = null
    var successListener: ((String?) -> Unit)? = null
    var signOutListener: (() -> Unit)? = null
    var launcher: ((Intent, Int) -> Unit)? = null
    var errorListener: ((String, Int) -> Unit)? = null
    var signInClient: SignInService? = null

    private var signInJob: Job? = null

    private inner class SignInExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        /**
         * Any exception in the sign-in coroutine ends loading and reports success with null, so
         * successListener receives null on failure.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            loadingListener?.invoke(false)
            successListener?.invoke(null)
        }
    }

    override fun onCleared() {
        cancelJob()
        launcher = null
        loadingListener = null
        successListener = null
        signOutListener = null
        errorListener = null
        signInClient = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        CommentLog.logComment("SignInViewModel", "onActivityResult: resultCode=$resultCode")

        // Returning false lets the caller route other request codes elsewhere. A null intent is
        // consumed without calling any listener.
        if (requestCode != REQUEST_CODE_SIGN_IN) return false

        if (intent == null) {
            return true
        }

        val result = checkNotNull(signInClient).getSignInResultFromIntent(intent)
        val idToken = result?.getDisplayName()
        CommentLog.logComment("SignInViewModel", "onActivityResult: received idToken ${idToken != null}")

        if (idToken != null) {
            successListener?.invoke(idToken)
        } else {
            val authCode = result?.getEmail()
            if (authCode != null) {
                requestAccessToken(authCode)
            } else {
                // Reached when the result is null, or when both its display name and email are
                // null.
                errorListener?.invoke("Sign In Error!", 1)
            }
        }

        return true
    }

    fun signIn() {
        CommentLog.logComment("SignInViewModel", "onSignIn:")
        val intent = checkNotNull(signInClient).getSignInIntent()

        launcher?.invoke(intent, REQUEST_CODE_SIGN_IN)
    }

    private fun requestAccessToken(serverAuthCode: String) {
        CommentLog.logComment("SignInViewModel", "requestAccessToken:")
        // Each call builds a new scope that is not tied to the ViewModel. onCleared and cancelJob
        // cancel only the job stored last.
        signInJob = CoroutineScope(SignInExceptionHandler() + Dispatchers.Main).launch {
            // Listeners run on the main dispatcher; only getAuthUrl is moved to IO.
            loadingListener?.invoke(true)

            val client = checkNotNull(signInClient)
            val idToken = withContext(Dispatchers.IO) {
                client.getAuthUrl(serverAuthCode)
            }

            loadingListener?.invoke(false)
            successListener?.invoke(idToken)
        }
    }

    fun signOut() {
        CommentLog.logComment("SignInViewModel", "onSignOut:")
        loadingListener?.invoke(true)
        // Loading ends and signOutListener fires only when the service invokes this listener.
        signInClient?.setListener {
            loadingListener?.invoke(false)
            signOutListener?.invoke()
        }
    }

    fun cancelJob() {
        signInJob?.cancel()
        signInJob = null
    }

    companion object {
        /**
         * onActivityResult handles only results that carry this code.
         */
        const val REQUEST_CODE_SIGN_IN = 111
    }
}
