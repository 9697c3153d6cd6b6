package app.services

import android.app.Activity
import app.signin.SignInService

/**
 * Gives an activity the sign-in service it starts sign-in with.
 */
interface SignInClientAccess {
    fun getSignInService(activity: Activity): SignInService
}
