package app.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * The device's location service: started and stopped by the model, it reports each new fix
 * through [onLocationChange] and failures through [onError]. Subclasses talk to the platform.
 */
abstract class GeoLocationMonitor2 {
    @JvmField
    val onLocationChange = Signal<GeoLocation?>()

    @JvmField
    val onError = Signal<RsError>()

    var isAvailable = true
        private set

    var isStarted = false
        private set

    private var highAccuracy = false

    /**
     * The last fix reported, null before the first one.
     */
    var lastLocation: GeoLocation? = null
        private set

    protected fun setAvailable(value: Boolean) {
        isAvailable = value
    }

    fun isHighAccuracy(): Boolean = highAccuracy

    /**
     * Takes effect at once while the service runs.
     */
    fun setHighAccuracy(value: Boolean) {
        if (highAccuracy == value) return
        highAccuracy = value
        if (isStarted) onResume()
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        onPrepare()
        onStart()
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        onStop()
    }

    /**
     * Asks the service again with the current settings.
     */
    fun resume() {
        if (isStarted) onResume()
    }

    /**
     * A task that finishes with the last known fix as its payload (null when none is known).
     */
    fun requestLocation(): HolderTask = createLocationTask()

    protected fun updateLocation(location: GeoLocation?) {
        if (location != null) lastLocation = location
        onLocationChange.dispatch(location)
    }

    protected fun reportError(error: RsError) {
        onError.dispatch(error)
    }

    protected abstract fun onPrepare()
    protected abstract fun onStart()
    protected abstract fun onStop()
    protected abstract fun onResume()
    protected abstract fun createLocationTask(): HolderTask

    companion object {
        @JvmField
        var isDebug = false

        /**
         * Asks for fixes as often as the device gives them (a debug setting).
         */
        @JvmField
        var continuousUpdates = false
    }
}
