package comments

import settings.SettingsStore

/**
 * The signed-in commenter of the comments server: its token and login, kept in the app's settings
 * by the sign-in.
 */
object CommenterSession {
    const val KEY_TOKEN = "commenter_token"
    const val KEY_LOGIN = "commenter_login"

    /** The token of the signed-in commenter, null when nobody is signed in. */
    fun token(): String? = SettingsStore.get(KEY_TOKEN)

    fun login(): String? = SettingsStore.get(KEY_LOGIN)
}
