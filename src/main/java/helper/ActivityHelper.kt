// Stand-in for the Google sign-in client: there is no account service here, so sign-in never succeeds.
package helper

import android.app.Activity
import android.content.Intent
import app.signin.SignInAccount
import app.signin.SignInService

class ActivityHelper(private val activity: Activity) : SignInService {
    private var listener: (() -> Unit)? = null

    override fun getAuthUrl(value: String?): String? = null

    /**
     * An intent that no sign-in screen answers; the activity gets no account back.
     */
    override fun getSignInIntent(): Intent = Intent(ACTION_SIGN_IN).setPackage(activity.packageName)

    override fun getSignInResultFromIntent(intent: Intent?): SignInAccount? = null

    override fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    companion object {
        const val ACTION_SIGN_IN = "helper.SIGN_IN"
    }
}
