/*
 * Feeds location fixes from the platform LocationManager into the monitor base class. onStart and
 * onStop begin and end listening, and onResume restarts a running listener so that it picks up the
 * current provider and pace. Each fix reaches updateLocation on the main looper, while a missing
 * permission or provider goes to reportError instead. The one-shot task reads the last known fix
 * without waiting for a new one.
 */
package androidlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.task.GeoLocation
import app.task.GeoLocationMonitor2
import app.task.HolderTask
import i18n.Strings
import rs.lib.mp.RsError

/**
 * The plain Android location service ("pure_android"): fixes from the platform LocationManager's
 * network provider, or GPS with high accuracy, at the same pace tiers as the fused monitor.
 */
class AndroidLocationMonitor(context: Context) : GeoLocationMonitor2() {
    /**
     * Null when the service is missing; every use then skips its call, and the monitor reports
     * itself unavailable.
     */
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private var isRunning = false

    private val listener = LocationListener { location: Location -> updateLocation(GeoLocation(location)) }

    init {
        setAvailable(manager != null)
    }

    /**
     * Read on each start, so a change of accuracy or continuous mode takes effect only at the next
     * restart.
     */
    private val provider: String
        get() = if (isHighAccuracy() || continuousUpdates) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    override fun onPrepare() {
    }

    override fun onStart() {
        startUpdates()
    }

    override fun onStop() {
        stopUpdates()
    }

    override fun onResume() {
        if (!isRunning) return
        stopUpdates()
        startUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        val manager = manager ?: return
        // Same tiers as the fused monitor: continuous, every minute after 100 m, or every five
        // minutes after 500 m.
        val minTimeMs = if (continuousUpdates) 0L else if (isHighAccuracy()) 60000L else 300000L
        val minDistanceMeters = if (continuousUpdates) 0f else if (isHighAccuracy()) 100f else 500f
        try {
            manager.requestLocationUpdates(provider, minTimeMs, minDistanceMeters, listener, Looper.getMainLooper())
            // Set only after the request succeeds, so stopUpdates skips removal when listening
            // never began.
            isRunning = true
        } catch (e: SecurityException) {
            reportError(RsError("error", Strings.localize("Permission required")))
        } catch (e: IllegalArgumentException) {
            // The device has no such provider.
            reportError(RsError("error", Strings.localize("Error")))
        }
    }

    private fun stopUpdates() {
        if (!isRunning) return
        isRunning = false
        manager?.removeUpdates(listener)
    }

    override fun createLocationTask(): HolderTask {
        return object : HolderTask() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                if (isCancelled) return
                val location = try {
                    // Falls back to the passive provider's fix when the chosen provider has none;
                    // a null result still finishes, with an empty payload.
                    manager?.getLastKnownLocation(provider)
                        ?: manager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                } catch (e: SecurityException) {
                    errorFinish(RsError("error", Strings.localize("Permission required")))
                    return
                }
                payload = location?.let { GeoLocation(it) }
                done()
            }
        }
    }
}
