/*
 * Finds the user's location during onboarding by running device geolocation and an IP lookup side
 * by side, saves the chosen result in the LocationManager and then dispatches navigator. A
 * successful geolocation always wins. When geolocation fails, is denied or is unsupported, the
 * flow falls back to the IP result in one of three ways: a confirmation fragment, a loading
 * fragment while the IP task still runs, or a plain finish. The flags geoLocationDone,
 * geoLocationInfo and ipLocationInfo pick the branch no matter which task finishes first, and the
 * fragments call back in through the public on… methods.
 */
package app.onboarding

import ui.BaseFragment
import screen.BaseScreenActivity

import android.content.Context
import android.os.Build

import androidx.fragment.app.Fragment

import util.Check
import config.FeatureFlags
import system.AppHolder
import core.Logger
import app.host.startup.AppContext
import location.LocationPermissions
import permission.PermissionGrant
import rs.lib.mp.event.Signal
import setup.Initializer
import core.Clock

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

import yo.activity.MainActivity
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager

class LocationOnboardingController(private val activity: BaseScreenActivity) {
    /**
     * Dispatched when the onboarding finishes.
     */
    val navigator = Signal()
    private var started = false
    private var finished = false
    private var geoTask: GeoLocationRequestTask? = null
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Set once geolocation has finished, been denied or is unsupported; until then an IP result is
     * only stored and not acted on.
     */
    private var geoLocationDone = false
    private val locationManager: LocationManager = AppContext.getInstance().getModel().locationManager
    private var ipTask: Task2? = null
    /**
     * Filled either from the cached IP result in start() or from the IP task; ConfirmationFragment
     * reads it for its title.
     */
    var ipLocationInfo: LocationInfo? = null
        private set
    private val context: Context = AppHolder.get().context
    /**
     * Blocks a second permission request while one is pending; it is reset when the result
     * arrives.
     */
    private var permissionRequested = false

    private fun startGeoLocationDetection() {
        Logger.info(TAG, "startGeoLocationDetection")
        Check.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.geoLocationMonitor
        // High accuracy is released in the finish listener, after the result has been handled.
        monitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(monitor)
        task.fastDetection = true
        task.timeoutMs = 5000L
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                onGeoLocationTaskFinished(task)
                monitor.releaseHighAccuracy()
            }
        })
        this.geoTask = task
        // Starting the task on a later tick lets start() finish setting its flags before any
        // result arrives.
        Clock.current().post {
            task.start()
        }
    }

    private fun startIpLocationDetection() {
        Logger.info(TAG, "startIpLocationDetection")
        val task: LocationInfoDownloadTask = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // A finish that fires before started is set, for example during start() itself, is
                // deferred to a later tick so that start() completes first.
                if (!isStarted()) {
                    Clock.current().post { onIpLocationTaskFinished(task) }
                } else {
                    onIpLocationTaskFinished(task)
                }
            }
        })
        this.ipTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = this.geoTask ?: return
        Logger.info(TAG, "cancelGeoLocationTask")
        task.cancel()
        // Removing the listeners keeps onGeoLocationTaskFinished from running for the cancelled
        // task, and clearing geoTask allows detection to start again.
        task.onFinishSignal.clear()
        this.geoTask = null
    }

    /**
     * Handles the fallback to the IP result. A known IP location leads to confirmation, and an IP
     * task that finished without one ends onboarding. An IP task that is still running shows the
     * loading fragment, and onIpLocationTaskFinished later returns here through
     * continueIfNoGeoLocation. If there is no IP task at all, nothing happens.
     */
    private fun continueWithIpLocation() {
        Logger.info(TAG, "continueWithIpLocation")
        cancelGeoLocationTask()
        if (ipLocationInfo != null) {
            showConfirmationFragment()
            return
        }
        val task = this.ipTask ?: return
        if (task.isFinished) {
            finishOnboarding()
        } else {
            showLoadingFragment()
        }
    }

    private fun finishOnboarding() {
        finished = true
        navigator.dispatch()
    }

    /**
     * Called when the IP lookup fails. It ends onboarding only if geolocation is also done without
     * a result; otherwise the pending geolocation result decides.
     */
    private fun finishIfNoLocation() {
        if (!geoLocationDone) {
            return
        }
        if (geoLocationInfo != null) {
            return
        }
        finishOnboarding()
    }

    private fun hasLocationPermission(): Boolean {
        return LocationPermissions.isGranted()
    }

    private fun onGeoLocationPermissionDenied() {
        Logger.info(TAG, "onGeoLocationPermissionDenied")
        this.geoLocationDone = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        // Cleared first so that the null check in startGeoLocationDetection passes on a later run.
        geoTask = null
        geoLocationDone = true
        Logger.info(TAG, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        // A failed detection falls back to the IP result.
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val locationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = locationInfo
        Logger.info(TAG, "onGeoLocationTaskFinished: locationId=${locationInfo.id}")
        // A successful geolocation is saved as the first auto-detected location, and onboarding
        // ends without asking the user.
        locationManager.addFirstAutoDetectedLocation(locationInfo)
        locationManager.apply()
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Logger.info(TAG, "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        // Stores the IP location but acts on it only when geolocation is already done without a
        // result. While geolocation still runs, a later failure there reaches
        // continueWithIpLocation, which then finds this value.
        if (task.isSuccess && task.info != null) {
            val info= task.info ?: return
            ipLocationInfo = info
            Logger.infoFormatted(TAG, "onIpLocationDetected: %s", info.id)
            continueIfNoGeoLocation()
        } else {
            finishIfNoLocation()
        }
    }

    private fun continueIfNoGeoLocation() {
        if (!geoLocationDone) {
            return
        }
        if (geoLocationInfo != null) {
            return
        }
        continueWithIpLocation()
    }

    private fun requestLocationPermission() {
        val mainActivity = this.activity as MainActivity
        val requestCode = 22
        mainActivity.permissions.requestPermissions(requestCode,  LocationPermissions.permissions(), object : PermissionGrant {
            override fun onResult(grantResults: IntArray) {
                permissionRequested = false
                // An empty result array is ignored, so the current fragment stays and the user can
                // press Next again; the guard flag is reset either way.
                if (grantResults.isEmpty()) {
                    return
                }
                onGeoLocationPermissionResult(grantResults)
            }
        })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    private fun showFragment(fragment: BaseFragment) {
        Logger.info(TAG, "showOnboardingFragment: " + fragment.uiStageTag)
        activity.showFragment(fragment)
    }

    /**
     * Must be called only once. Without geolocation support, geoLocationDone is set so that the IP
     * result decides alone. With support but no permission yet, geolocation waits for
     * onGeoLocationPermissionResult.
     */
    fun start(){
        Logger.info(TAG, "start")
        Check.assertFalse(started, "Already started")

        Initializer.ensureInitialized()
        var skipGeoLocation = !FeatureFlags.isGeoLocationSupported()
        if (skipGeoLocation) {
            this.geoLocationDone = true
        } else {
            var hasPermission = hasLocationPermission()
            if (hasPermission) {
                locationManager.isGeoLocationEnabled = true
                startGeoLocationDetection()
            }
        }

        // A cached IP result skips the download and leaves ipTask null; checkNotNull throws if
        // that result has no locationId.
        var ipLocationInfo: IpLocationInfo? = locationManager.ipLocationInfo
        if (ipLocationInfo == null) {
            startIpLocationDetection()
        } else {
            val locationId = checkNotNull(ipLocationInfo.locationId)
            this.ipLocationInfo = LocationInfoCollection.get(locationId)
        }

        // Set last, so an IP task that finishes during start() has its handler deferred.
        this.started = true
    }

    fun stop() {
        // Clearing navigator first means no finish reaches the host after stop(); both tasks are
        // then cancelled with their listeners removed.
        this.navigator.clear()

        this.ipTask?.let { task ->
            task.cancel()
            task.onFinishSignal.clear()
        }

        cancelGeoLocationTask()
    }

    fun createStepFragment(): Fragment {
        // Below API 23 there are no runtime permissions to explain, so the flow starts at the
        // loading fragment.
        if (Build.VERSION.SDK_INT < 23) {
            return LoadingFragment()
        } else  {
            return ExplanationFragment()
        }

    }

    fun isFinished(): Boolean {
        return finished
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     *  return true if the back press is handled
     */
    fun onBackPressed(): Boolean {
        if (!this.started || this.finished) {
            return false
        }

        // The cast throws if the current fragment is not a BaseFragment; any other BaseFragment
        // still counts as handled.
        val currentFragment = this.activity.findCurrentFragment() as BaseFragment
        Logger.info(TAG, "onBackPressed: " + currentFragment.uiStageTag)
        if (currentFragment is ExplanationFragment) {
            // Back on the explanation acts like Next, so the permission dialog still appears.
            onExplanationNext()
        } else if (currentFragment is ConfirmationFragment) {
            onConfirmationNo()
        } else if (currentFragment is LoadingFragment) {
            // Back while loading stops the wait: it either confirms a known IP location or ends
            // onboarding.
            if (ipLocationInfo != null) {
                continueWithIpLocation()
            } else {
                finishOnboarding()
            }
        }

        return true
    }

    fun onConfirmationNo() {
        Logger.info(TAG, "onConfirmationNoK")
        finishOnboarding()
    }

    fun onConfirmationOk() {
        Logger.info(TAG, "onConfirmationOk")
        val ipLocationInfo: LocationInfo? = ipLocationInfo
        if (ipLocationInfo != null) {
            // Choosing the IP location turns geolocation off before saving the location. With no
            // IP location, onboarding simply ends.
            locationManager.isGeoLocationEnabled = false
            locationManager.addFirstAutoDetectedLocation(ipLocationInfo)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onExplanationNext() {
        Logger.info(TAG, "onExplanationNext")
        // Ignores repeats, for example a second tap or a back press while the dialog is open.
        if (permissionRequested) return;

        permissionRequested = true
        requestLocationPermission()
    }

    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Logger.info(TAG,"onGeoLocationPermissionResult: result=" + grantResults.joinToString(", "))
        // A denial marks geolocation done and falls back to the IP result. A grant shows the
        // loading fragment, turns geolocation on, applies that change and then starts detection.
        if (!LocationPermissions.isGranted(grantResults)) {
            onGeoLocationPermissionDenied()
        } else {
            showLoadingFragment()
            locationManager.isGeoLocationEnabled = true
            locationManager.apply()
            startGeoLocationDetection()
        }
    }

    companion object {
        private const val TAG = "LocationOnboardingController"
    }
}
