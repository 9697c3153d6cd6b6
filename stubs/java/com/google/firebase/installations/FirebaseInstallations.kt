package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in: Firebase Installations registers the app's installation with Google's servers, and no
 * Firebase project is set up for this build. The installation id is made here, a random one per
 * process, as the service hands out a random id per installation (the app keeps the one it got).
 */
class FirebaseInstallations private constructor() {
    private val id by lazy { UUID.randomUUID().toString().replace("-", "") }

    fun getId(): Task<String> = Tasks.forResult(id)

    companion object {
        private val shared by lazy { FirebaseInstallations() }

        @JvmStatic
        fun getInstance(): FirebaseInstallations = shared
    }
}
