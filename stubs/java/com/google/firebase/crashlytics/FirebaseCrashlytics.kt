package com.google.firebase.crashlytics

import android.util.Log

/**
 * Stand-in: Firebase Crashlytics sends crash reports to Google's servers, and no Firebase project is
 * set up for this build. This one keeps the breadcrumb log and the custom keys of the process in
 * memory and writes recorded exceptions, with them, to the Android log.
 */
class FirebaseCrashlytics private constructor() {
    private val log = ArrayDeque<String>()
    private val keys = LinkedHashMap<String, String>()

    fun log(message: String) {
        synchronized(this) {
            log.addLast(message)
            if (log.size > MAX_LOG) log.removeFirst()
        }
    }

    fun setCustomKey(key: String, value: Long) = setKey(key, value.toString())

    fun setCustomKey(key: String, value: Boolean) = setKey(key, value.toString())

    fun setCustomKey(key: String, value: Int) = setKey(key, value.toString())

    fun setCustomKey(key: String, value: Float) = setKey(key, value.toString())

    fun setCustomKey(key: String, value: String) = setKey(key, value)

    private fun setKey(key: String, value: String) {
        synchronized(this) { keys[key] = value }
    }

    fun recordException(e: Throwable) {
        val context = synchronized(this) { "keys=$keys, log=${log.toList()}" }
        Log.e(TAG, "non-fatal: $context", e)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private const val MAX_LOG = 64
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
