/*
 * Holds the process-wide main thread controller, its Handler and the application context as a
 * singleton. initialize must run once before any call to get, which throws otherwise, and a
 * repeated call only logs a warning. Construction registers the current thread with ThreadRegistry
 * as the main controller's thread and attaches the context to AppContext.
 */
package system

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import core.AppContext
import core.Logger
import rs.lib.android.RslibMpNative
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

class AppHolder private constructor(application: Application) {
    val handler: Handler
    val thread: ThreadController
    val context: Context

    /**
     * The registry entry uses the thread that calls the constructor, not the main looper's thread.
     */
    init {
        this.handler = Handler(application.mainLooper)
        this.thread = ThreadController(this.handler)
        this.context = application
        ThreadRegistry.register(this.thread, Thread.currentThread())
        ThreadRegistry.setMainController(this.thread)
        AppContext.attach(this.context)
    }

    fun checkThread() {
        if (!this.thread.isCurrentThread()) {
            throw IllegalThreadStateException()
        }
    }

    fun getSharedPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this.context)
    }

    /**
     * isUiThread and isOnThread give the same answer, since both check the main controller's
     * thread.
     */
    fun isUiThread(): Boolean {
        return this.thread.isCurrentThread()
    }

    fun isOnThread(): Boolean {
        return this.thread.isCurrentThread()
    }

    companion object {
        @JvmField
        var tag: String? = null
        @JvmField
        var nativeMissing: Boolean = false

        /** The resource found missing at start, null while all are there. */
        @JvmField
        var resources: String? = null

        private var instance: AppHolder? = null

        /**
         * Runs once when the companion is first loaded, before any instance exists, and only ever
         * sets nativeMissing to true.
         */
        init {
            if (!RslibMpNative.isLoaded()) {
                nativeMissing = true
            }
        }

        @JvmStatic
        fun get(): AppHolder {
            if (instance != null) return checkNotNull(instance)
            throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
        }

        @JvmStatic
        fun initialize(application: Application) {
            if (instance != null) {
                Logger.warning("RsSystemContext() called for the second time")
                return
            }
            // The instance is stored before AppInitializer runs, so code that it calls can already
            // use get().
            instance = AppHolder(application)
            AppInitializer.initialize(application)
        }
    }
}
