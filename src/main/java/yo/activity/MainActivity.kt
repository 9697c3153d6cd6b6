/*
 * Hosts the app's main screen. Before creation it sets up edge-to-edge drawing. When it is not the
 * root of its task, it either stays (alarm launch) or finishes and relaunches itself in a fresh
 * task. When it is the root, it picks the start fragment: the TV screen, a location onboarding
 * step, or the main fragment. When onboarding ends, the main fragment replaces it and the
 * controller is stopped. Lifecycle, key and configuration callbacks go to the current screen
 * fragment or out through signals, and a shared wake-lock holder plus window flags keep the screen
 * on for alarm launches.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.bridge.BuildFlags
import core.Logger
import app.device.isEdgeToEdgeSupported
import device.IntentHelper
import app.bridge.Analytics
import core.DebugFlags
import app.bridge.ErrorReporter
import log.Log2
import app.host.startup.AppContext
import input.KeyEventData
import location.LocationPermissions
import mainscreen.ConfigurationChangedEvent
import app.debug.MainFragment
import app.debug.MainFragmentBase as ScreenFragment
import mainscreen.WindowHelper
import app.onboarding.LocationOnboardingController
import permissions.PermissionHelper
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import screen.BaseScreenActivity
import screenwake.ScreenWakeHelper
import config.FeatureFlags
import util.Check
import app.wakelock.FullWakeLockHolder
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvMainFragment

class MainActivity : BaseScreenActivity(AppContext.getInstance().host, R.id.dock) {
    /**
     * Set in doDestroy; once true, mainFragment returns null so late callbacks reach no fragment
     * of this instance.
     */
    private var destroyed = false
    /**
     * True when this instance is not the task root; doCreateFragment then creates no fragment and
     * doDestroy leaves wakeLockAllowed alone.
     */
    private var notTaskRoot = false
    /**
     * Non-null only while location onboarding runs: set in createStartFragment, cleared by
     * releaseOnboarding.
     */
    var onboarding: LocationOnboardingController? = null
        private set
    /**
     * Dispatches a ConfigurationChangedEvent from onConfigurationChanged.
     */
    var configurationEvent = Signal()
    private var pauseEvent = Signal()
    private var resumeEvent = Signal()
    /**
     * Dispatches a KeyEventData for every key-down, before the default handling runs.
     */
    var keyEvent = Signal()
    /**
     * Starts true, becomes false in onResume and true again in onPause; onBackPressed uses it to
     * choose between default back handling and finish().
     */
    var paused = true
        private set
    /**
     * Refers to one holder instance rather than a per-activity object, so its held state is shared
     * by every MainActivity; doDestroy checks it against instanceCounter.
     */
    private val wakeLock = FullWakeLockHolder

    // Permission helper
    val permissions: PermissionHelper

    /**
     * The cast fails for any fragment that is not a ScreenFragment, which is why callers test the
     * current fragment's type first.
     */
    private val mainFragment: ScreenFragment?
        get() = if (this.destroyed) null else this.currentFragment as ScreenFragment?
    init {
        // Built in init so it already exists when onRequestPermissionsResult forwards results to
        // it.
        permissions = PermissionHelper(this)
        allowStateLoss = false
    }

    override fun doBeforeCreate(bundle: Bundle?) {
        if (BuildFlags.isTv) {
            setTheme(R.style.YoTvTheme)
        }
        handleIntent(this.intent)
        // Content is drawn behind the system bars; on API 28+ the cutout mode lets it extend into
        // short-edge display cutouts.
        if (this.isEdgeToEdgeSupported) {
            val window = this.window
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Below API 30 the legacy systemUiVisibility flags are set as well.
            if (Build.VERSION.SDK_INT < 30) {
                this.window.decorView.systemUiVisibility = 1280
            }
            this.window.statusBarColor = 0
            if (Build.VERSION.SDK_INT >= 28) {
                val layoutParams = this.window.attributes
                WindowHelper.setCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            }
        }

        // Three cases: task root, so wakeLockAllowed is cleared and the wake lock is taken only
        // for the alarm action; not root but alarm action, so this instance stays and notTaskRoot
        // is set; not root otherwise, so it finishes and relaunches.
        val isTaskRoot = this.isTaskRoot
        val isAlarmTriggered = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == this.intent.action
        if (isTaskRoot) {
            wakeLockAllowed = false
            if (isAlarmTriggered) {
                acquireWakeLock()
            }
            return
        }
        this.notTaskRoot = true
        if (isAlarmTriggered) {
            return
        }
        Logger.log("MainActivity.doBeforeCreate(): + " + this.intent)
        Logger.log("MainActivity.doBeforeCreate(): finishing ... ")
        // Read access to the intent's data URI is granted to this package before finishing; a
        // failure is only reported and does not stop the relaunch.
        val data = this.intent.data
        if (data != null) {
            try {
                this.grantUriPermission(this.packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.Debug.report(e)
            }
        }
        // NEW_TASK with CLEAR_TASK makes the relaunched instance the root of a fresh task, and the
        // copied extras carry over the launch options.
        this.finish()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        IntentHelper.copyExtras(this.intent, intent)
        startActivity(intent)
    }

    override fun doCreate(bundle: Bundle?) {
        this.setContentView(R.layout.main_activity)
        Logger.debug("MainActivity", "doCreate: ourInstanceCounter=$instanceCounter")
        // Counts live instances: incremented here, decremented in doDestroy.
        instanceCounter++
        if (DebugFlags.isDevelopment && this.intent.getBooleanExtra("TESTER_DC_ENABLED", false)) {
            Logger.info("MainActivity", "doCreate: TESTER_DC_ENABLED!")
            DebugFlags.dcEnabled = true
            Logger.debugEnabled = true
        }
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment? {
        // A non-root instance shows no fragment, whether it is finishing or kept for an alarm.
        if (this.notTaskRoot) {
            return null
        }
        val mainFragment = createStartFragment()
        Log2.log("MainActivity", "doCreateFragment: $mainFragment")
        return mainFragment
    }

    override fun doDestroy() {
        Logger.info("MainActivity", "doDestroy: ourInstanceCounter=$instanceCounter")
        instanceCounter--
        if (wakeLock.isHeld) {
            wakeLock.releaseWakeLock()
        }
        if (instanceCounter == 0 && wakeLock.isHeld) {
            if (DebugFlags.failOnWakeLock) {
                throw IllegalStateException("Wake lock NOT released")
            }
            ErrorReporter.Debug.report(IllegalStateException("Wake lock NOT released"))
        }
        destroyed = true
        // Only a root instance restores wakeLockAllowed, undoing the reset in doBeforeCreate.
        if (!notTaskRoot) {
            wakeLockAllowed = true
        }
        this.releaseOnboarding()
    }

    private fun handleIntent(intent: Intent?) {
    }

    /**
     * Does nothing when no controller is set, so both the onboarding listener and doDestroy can
     * call it.
     */
    private fun releaseOnboarding() {
        val onboarding = this.onboarding
        if (onboarding == null) {
            return
        }
        onboarding.stop()
        this.onboarding = null
    }

    private fun createStartFragment(): Fragment {
        val fragment =
            if (BuildFlags.isTv) {
                TvMainFragment()
            } else {
                val locationManager = YoModel.locationManager

                // Location onboarding is shown only once, while the permission is missing and the home location is not fixed
                val needAskUserForPermission = !GeneralSettings.isLocationOnboardingSeen() &&
                    (Build.VERSION.SDK_INT < 23 || !LocationPermissions.isGranted()) &&
                    FeatureFlags.isGeoLocationSupported() &&
                    YoModel.remoteConfig.getBoolean("location_onboarding") &&
                    locationManager.fixedHomeId == null
                // Logged regardless of whether onboarding is shown: no fixed home, API 23 or
                // higher, and remote config already downloaded.
                if (!locationManager.isFixedHomeDefined() && Build.VERSION.SDK_INT >= 23 && YoRemoteConfig.wasDownloaded()) {
                    Analytics.logEvent("onboarding_perms_rcd", null)
                }
                if (needAskUserForPermission) {
                    val controller = LocationOnboardingController(this)
                    // A new controller must not have been started yet; anything else fails the
                    // check.
                    Check.require(!controller.isStarted(), "Already started")
                    // When onboarding ends, switch to the main screen and drop the controller
                    val eventListener: EventListener<Any?> = object: EventListener<Any?> {

                        override fun onEvent(event: Any?) {
                            showMainFragment()
                            releaseOnboarding()
                        }
                    }
                    controller.navigator.add(eventListener)
                    // The step fragment is created before start() and returned as the start
                    // fragment. The seen flag is saved at once, so onboarding is not offered again
                    // even if the user leaves part-way.
                    val stepFragment = controller.createStepFragment()
                    this.onboarding = controller
                    GeneralSettings.setLocationOnboardingSeen(true)
                    controller.start()
                    stepFragment
                } else {
                    MainFragment()
                }
            }
        return fragment
    }

    private fun showMainFragment() {
        showFragment(MainFragment())
    }

    /**
     * Window flags keep the screen on, turn it on and show the activity over the lock screen; then
     * the shared holder takes the lock. releaseAlarmWakeLock undoes each step in the same order.
     */
    fun acquireWakeLock() {
        ScreenWakeHelper.enableLockScreenFlags(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenWakeHelper.enableTurnScreenOn(this)
        ScreenWakeHelper.enableShowWhenLocked(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        this.wakeLock.requestWakeLock()
    }

    fun isWakeLockHeld(): Boolean {
        return wakeLock.isHeld
    }

    fun releaseAlarmWakeLock() {
        Logger.log("${this}.releaseAlarmWakeLock()")
        ScreenWakeHelper.disableLockScreenFlags(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenWakeHelper.disableTurnScreenOn(this)
        ScreenWakeHelper.disableShowWhenLocked(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        this.wakeLock.releaseWakeLock()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    /**
     * Order of handling: running onboarding first, then nothing if no fragment is shown, then the
     * main fragment's own handler; otherwise default back handling while resumed, or finish()
     * while paused.
     */
    override fun onBackPressed() {
        if (this.onboarding?.onBackPressed() == true) {
            return
        }
        if (this.currentFragment == null) {
            return
        }
        if (this.currentFragment is MainFragment) {
            val mainFragment = this.mainFragment
            if (mainFragment != null && mainFragment.handleBackPressed()) {
                return
            }
        }
        if (!this.paused) {
            super.onBackPressed()
        }
        else {
            this.finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationEvent.dispatch(ConfigurationChangedEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyEvent.dispatch(KeyEventData(event, event.downTime))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is forwarded only while the screen fragment is still attached to an
        // activity.
        if (this.currentFragment != null && this.currentFragment is ScreenFragment) {
            if (this.mainFragment?.activity != null) {
                this.mainFragment?.onNewIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        this.paused = true
        this.pauseEvent.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (this.currentFragment != null && this.currentFragment is ScreenFragment) {
            this.mainFragment?.onPostResumed()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        // Results for requests the helper issued go to it; all others fall through to the default
        // handling.
        if (this.permissions.isRequestPending(requestCode)) {
            this.permissions.handleResult(requestCode, permissions, grantResults)
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.log("MainActivity.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        // Prevents a second resumeEvent when onResume runs without an onPause in between.
        if (!this.paused) {
            return
        }
        this.paused = false
        this.resumeEvent.dispatch(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (this.currentFragment is ScreenFragment) {
            this.mainFragment?.onWindowFocusChanged(hasFocus)
        }
    }

    companion object {
        init {
            // Runs once when the class is initialized, before any instance inflates layouts.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Shared by all instances; see doCreate and doDestroy.
         */
        private var instanceCounter = 0
        /**
         * Cleared when a root instance is created and set again when a root instance is destroyed.
         */
        private var wakeLockAllowed = true
    }
}
