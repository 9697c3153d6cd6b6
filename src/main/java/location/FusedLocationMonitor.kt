/*
 * Tracks the device position through the fused location provider and feeds each fix to the base
 * monitor through updateLocation. onStart builds a request whose interval, distance filter and
 * priority depend on the continuous and high accuracy settings, and startUpdates registers the
 * callback on the main looper. onStop and onResume tear down or rebuild that registration, guarded
 * by isRunning. A failed update request is reported and turned into a permission error, while
 * createLocationTask offers a separate one-shot read of the last known location.
 */
package location

import android.content.Context
import android.location.Location
import android.os.Looper
import app.bridge.ErrorReporter
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import i18n.Strings
import rs.lib.mp.RsError
import core.Logger
import app.task.GeoLocation
import app.task.GeoLocationMonitor2
import app.task.HolderTask
import time.TimeUtils
import java.util.Date

class FusedLocationMonitor(private val context: Context) : GeoLocationMonitor2() {
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    private var isRunning = false
    private var task: Task<Void>? = null

    /**
     * Availability is decided once, from the Play services status code at construction, and is not
     * checked again later.
     */
    init {
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        setAvailable(availability == 0 || availability == 2)
    }

    /**
     * Every fix in a batch is only logged; just the last one is passed on, and an empty batch
     * passes null to updateLocation.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val allLocations = result.getLocations()
            if (GeoLocationMonitor2.isDebug) {
                Logger.debug("Locations fix available, size=${allLocations.size}")
            }
            for (location in allLocations) {
                if (GeoLocationMonitor2.isDebug) {
                    Logger.debug("location, ${location.latitude}, ${location.longitude}, accuracy=${location.accuracy}, provider=${location.provider}, time=${TimeUtils.formatTime(location.time)}")
                }
            }
            val bestLocation = result.getLastLocation()
            if (GeoLocationMonitor2.isDebug) {
                Logger.debug("GeoLocationManager.onLocationChanged()")
                Logger.debug("bestLocation: ${bestLocation?.latitude}, ${bestLocation?.longitude}, accuracy=${bestLocation?.accuracy}, time=${if (bestLocation != null) Date(bestLocation.time) else null}")
            }
            val loc = if (bestLocation != null) GeoLocation(bestLocation) else null
            updateLocation(loc)
        }
    }
    /**
     * Sends failures of the requestLocationUpdates task to onFailure.
     */
    private val failureListener =
        OnFailureListener { exception -> this@FusedLocationMonitor.onFailure(exception) }

    override fun onPrepare() {
    }

    override fun onStart() {
        startUpdates(createLocationRequest())
    }

    /**
     * stopUpdates throws when nothing is running, so this check makes a stop without an earlier
     * start do nothing.
     */
    override fun onStop() {
        if (this.isRunning) {
            stopUpdates()
        }
    }

    /**
     * Rebuilding the request here picks up any change to the continuous or high accuracy settings
     * made since the last start.
     */
    override fun onResume() {
        if (this.isRunning) {
            restartUpdates()
        }
    }

    /**
     * The task finishes with a null payload when no last location is known, and fails with a
     * localized error only when the lookup itself fails.
     */
    override fun createLocationTask(): HolderTask {
        return object : HolderTask() {
            override fun doStart() {
                // A task cancelled before it starts never queries the client.
                if (isCancelled) {
                    return
                }
                locationClient.lastLocation.addOnCompleteListener { task: Task<Location?> ->
                    this.onComplete(task)
                }
            }

            private fun onComplete(task: Task<*>) {
                if (!task.isSuccessful) {
                    val message = Strings.localize("Error")
                    errorFinish(RsError("error", message))
                    return
                }
                var geoLocation: GeoLocation? = null
                if (task.result != null) {
                    geoLocation = GeoLocation(task.result as Location)
                }
                payload = geoLocation
                done()
            }
        }
    }

    /**
     * Continuous mode asks for fixes as fast as possible with no distance filter. Otherwise high
     * accuracy asks for a fix every 60 s (no faster than 30 s) after 100 m of movement, and the
     * balanced mode every 5 min (no faster than 2 min) after 500 m.
     */
    private fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        val intervalMs: Long
        val fastestIntervalMs: Long
        val smallestDisplacementMeters: Float
        val priority: Int
        if (GeoLocationMonitor2.continuousUpdates) {
            intervalMs = 0L
            fastestIntervalMs = 0L
            smallestDisplacementMeters = 0.0f
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        } else if (isHighAccuracy()) {
            intervalMs = 60000L
            fastestIntervalMs = 30000L
            smallestDisplacementMeters = 100.0f
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        } else {
            intervalMs = 300000L
            fastestIntervalMs = 120000L
            smallestDisplacementMeters = 500.0f
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        request.setPriority(priority)
        if (GeoLocationMonitor2.isDebug) {
            Logger.debug("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=$intervalMs, minDistanceMeters=$smallestDisplacementMeters, priority=$priority")
        }
        request.setInterval(intervalMs)
        request.setFastestInterval(fastestIntervalMs)
        request.setSmallestDisplacement(smallestDisplacementMeters)
        return request
    }

    /**
     * isRunning is set before the request, so a second start throws even if this request later
     * fails; callbacks run on the main looper.
     */
    private fun startUpdates(request: LocationRequest) {
        if (this.isRunning) {
            throw IllegalStateException("location updates already running")
        }
        this.isRunning = true
        this.task = this.locationClient.requestLocationUpdates(
            request,
            this.locationCallback,
            Looper.getMainLooper()
        )
        this.task?.addOnFailureListener(this.failureListener)
    }

    /**
     * The callback is removed only when a request task was stored, but the flag is cleared either
     * way.
     */
    private fun stopUpdates() {
        if (!this.isRunning) {
            throw IllegalStateException("location updates are not running")
        }
        this.isRunning = false
        if (this.task != null) {
            this.locationClient.removeLocationUpdates(this.locationCallback)
            this.task = null
        }
    }

    private fun restartUpdates() {
        if (this.isRunning) {
            stopUpdates()
        }
        startUpdates(createLocationRequest())
    }

    /**
     * Whatever the exception, the details go to ErrorReporter and the user sees the same localized
     * permission error; an ApiException is reported by its status message.
     */
    private fun onFailure(exception: Exception) {
        if (exception is ApiException) {
            ErrorReporter.report("onFailureLocationUpdates, ApiException", exception.statusMessage)
        } else {
            ErrorReporter.report("onFailureLocationUpdates", exception.message)
        }
        reportError(RsError("error", Strings.localize("Permission required")))
    }
}
