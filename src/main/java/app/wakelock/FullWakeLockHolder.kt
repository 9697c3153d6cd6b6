/*
 * Shares one reference-counted full wake lock among callers on the thread Initializer checks. Only
 * the first request creates and acquires the lock; later ones just raise the count. Each release
 * lowers it, and only the release reaching zero frees the lock. Both methods return true only when
 * they actually acquired or released.
 */
package app.wakelock

import system.AppHolder
import core.Logger
import setup.Initializer
import android.content.Context
import android.os.PowerManager

/**
 * Helps to hold PowerManager.FULL_WAKE_LOCK where needed, counting the requests.
 */
object FullWakeLockHolder {

    private val appContext = AppHolder.get().context
    /**
     * Number of unmatched requests; the lock exists exactly while this is above zero.
     */
    private var wakeLockCount: Int = 0
    private var wakeLock: PowerManager.WakeLock? = null

    val isHeld: Boolean
        get() = wakeLock != null

    fun requestWakeLock(): Boolean {
        Initializer.checkThread()
        wakeLockCount++
        if (wakeLockCount > 1) {
            Logger.i("FullWakeLockHolder", "requestWakeLock: already held. Counter=${wakeLockCount}");
            return false;
        }
        Logger.i("FullWakeLockHolder", "requestWakeLock: creating lock");
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("deprecation")
        val lock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            appContext.packageName + ":" + "FullWakeLockHolder"
        )
        lock.acquire()
        wakeLock = lock
        return true
    }

    fun releaseWakeLock(): Boolean {
        Initializer.checkThread()
        // Extra releases are ignored, so the count never goes negative.
        if (wakeLockCount == 0) {
            Logger.i("FullWakeLockHolder", "releaseWakeLock. NOT held")
            return false
        }
        wakeLockCount--
        if (wakeLockCount > 0) {
            Logger.i("FullWakeLockHolder", "releaseWakeLock: still held. Counter=" + wakeLockCount)
            return false
        }
        Logger.i("FullWakeLockHolder", "releaseWakeLock: releasing")
        checkNotNull(wakeLock).release()
        wakeLock = null
        return true
    }
}
