package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

/**
 * Stand-in: Firebase Cloud Messaging needs Google's push service, which this build has no project
 * for; asking for a push token fails as it does on a device without that service.
 */
class FirebaseMessaging private constructor() {
    fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
