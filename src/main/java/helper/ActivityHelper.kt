// Stand-in for the Google sign-in client: there is no account service here; SignInActivity asks for
// a name, which comes back as the account and is the token the comments server signs in by.
package helper

import android.app.Activity
import android.content.Intent
import app.signin.SignInAccount
import app.signin.SignInService

class ActivityHelper(private val activity: Activity) : SignInService {
    private var listener: (() -> Unit)? = null

    override fun getAuthUrl(value: String?): String? = value

    override fun getSignInIntent(): Intent = Intent(ACTION_SIGN_IN).setPackage(activity.packageName)

    override fun getSignInResultFromIntent(intent: Intent?): SignInAccount? =
        intent?.getStringExtra(EXTRA_EMAIL)?.let { SignInAccount().apply { email = it } }

    override fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    companion object {
        const val ACTION_SIGN_IN = "helper.SIGN_IN"
        const val EXTRA_EMAIL = "email"
    }
}
