/*
 * Routes the Logger interface to Firebase Crashlytics. Plain messages become log lines, typed
 * key/value calls become custom keys, and throwables are recorded as exceptions. Each call fetches
 * the Crashlytics instance rather than holding one.
 */
package app.host.startup

import app.bridge.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogger : Logger {

    override fun logMessage(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }

    override fun logLong(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logBoolean(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logInt(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logFloat(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    /**
     * A null value is written as the text "null", so the key is still set.
     */
    override fun logString(key: String, value: String?) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun logError(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

}
