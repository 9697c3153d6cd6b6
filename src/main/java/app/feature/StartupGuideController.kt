/*
 * Picks at most one onboarding, promotional or permission guide to start when the app starts, and
 * links the early tutorials into a chain. startFirstGuide2 runs an ordered list of checks against
 * stored options, remote config, permissions and session counts, and starts the first guide whose
 * condition holds. The chained tutorials hand off through listener objects. Each listener disposes
 * the finished guide and, unless the user skipped it, starts the next step in this order: home
 * location, time swipe, notification permission, inspector, open landscape. Shared flags keep the
 * chain and the inspector guide from starting twice. The class also queues landscape card requests
 * until the window is ready, and shows a few alert dialogs.
 */
package app.feature

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Build
import android.view.View
import android.widget.CheckBox
import app.ads2.AdTaskHost
import deskclock.Alarm
import system.AppHolder
import app.bridge.BuildFlags
import core.Logger
import device.AlarmUtils
import app.device.DeviceUtils
import guide.Feature
import guide.Guide
import i18n.Strings
import app.debug.MainFragment
import app.debug.LandscapeCardController
import guide.LandscapeGuideRequest
import app.bridge.Analytics
import app.host.startup.AppContext
import core.DebugFlags
import log.Log2
import rs.lib.mp.event.EventListener
import notification.NotificationOptions
import notification.SubscriptionState
import util.TextBreaker
import time.TimeUtils
import app.model.AppWindow
import app.model.GuideController
import yo.app.MainActivity2
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

/**
 * Controller for startup guide features combination.
 */
class StartupGuideController(win: AppWindow) : AndroidGuideController(win) {
    /**
     * Set by both startInspectorTutorial and the inspector branch of startFirstGuide2, and never
     * reset here, so one controller starts the inspector guide at most once.
     */
    private var inspectorStarted = false
    /**
     * Makes any second call to startFirstGuide2 throw, whether or not the first call started a
     * guide.
     */
    private var firstGuideStarted = false

    /**
     * Runs when HomeLocationGuide ends. Unless that guide was skipped, it starts the time swipe
     * tutorial with showAtOnce set, which the first-start path does not set. Nothing starts during
     * UI tests or once the tutorial is complete.
     */
    private val homeGuideListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val guide = e as Guide
            val skipped = guide.skipped
            guide.dispose()
            if (skipped) {
                // don't display another guide if the previous one was skipped
                // this breaks guide chain
                return
            }
            if (!BuildFlags.isUiTest && !GeneralOptions.isTutorialComplete) {
                Log2.d("Initial TimeSwipeGuide()")
                val t0 = TimeSwipeGuide(this@StartupGuideController)
                t0.showAtOnce = true
                t0.event.add(swipeGuideListener)
                startGuide(t0)
            }
        }
    }

    /**
     * Second link of the chain: after the swipe guide, it moves on to the permission step. Unlike
     * the permission and inspector listeners, it leaves currentGuide as it is.
     */
    private val swipeGuideListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val guide = e as Guide
            val skipped = guide.skipped
            guide.dispose()
            if (skipped) {
                return
            }
            startPermissionTutorial()
        }
    }

    /**
     * checkNotNull throws IllegalStateException if the event carries no guide. currentGuide is
     * cleared before the skip check, so it is cleared even when the chain stops.
     */
    private val permissionGuideListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val guide = checkNotNull(e as Guide?)
            val skipped = guide.skipped
            guide.dispose()
            currentGuide = null
            if (skipped) {
                return
            }
            startInspectorTutorial()
        }
    }

    /**
     * Reads the guide from currentGuide, not from the event payload. If currentGuide is already
     * null, the chain ends here with a warning and the landscape step never runs.
     */
    private val inspectorGuideListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val g = currentGuide
            if (g == null) {
                Log2.w("Inspector tutorial was interrupted")
                return
            }
            val skipped = g.skipped
            g.dispose()
            currentGuide = null
            if (skipped) {
                return
            }
            showLandscapeTutorial()
        }
    }


    /**
     * Last link of the chain. It uses the same condition as the landscape branch of
     * startFirstGuide2, so the guide stops once the user has tapped the landscape button or
     * selected any landscape.
     */
    private fun showLandscapeTutorial() {
        if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
            startGuide(OpenLandscapeGuide(this))
        }
    }

    /**
     * When the inspector is already learned or already visible in the HUD, the chain jumps
     * straight to the landscape step. When the guard below trips, the chain simply stops.
     */
    private fun startInspectorTutorial() {
        if (GeneralOptions.isTutorialInspectorComplete || UiOptions.Hud.inspector.isVisible) {
            showLandscapeTutorial()
            return
        }

        if (inspectorStarted) {
            Logger.warn("Inspector tutorial was already started")
            return
        }
        inspectorStarted = true
        val guide = InspectorGuide(this)
        guide.event.add(inspectorGuideListener)
        startGuide(guide)
    }

    /**
     * Android only gained a runtime notification permission at API 33. Below that, or when
     * notifications are already enabled, or once permission was requested, the chain goes directly
     * to the inspector step.
     */
    private fun startPermissionTutorial() {
        if (Build.VERSION.SDK_INT < 33) {
            startInspectorTutorial()
            return
        }
        var notificationsEnabled = DeviceUtils.isNotificationsEnabled(AppContext.getInstance().getContext())
        if (notificationsEnabled) {
            startInspectorTutorial()
            return
        }
        if (GeneralOptions.isNotificationPermissionRequested) {
            startInspectorTutorial()
            return
        }

        val guide = NotificationPermissionGuide(this)
        guide.event.add(permissionGuideListener)
        startGuide(guide)
    }


    /**
     * Returns true only when it started a guide, so the caller can stop looking. The guide shows
     * once, gated by seenKey (the id plus "-update") through wasFeatureSeen and setFeatureId, and
     * only for install version codes up to 1045. The cast and checkNotNull throw if the landscape
     * info or its manifest name is missing.
     */
    private fun showUpdatePromo(): Boolean {
        val id = "com.yowindow.ocean"
        val seenKey = id + "-update"
        if (!GeneralOptions.wasFeatureSeen(seenKey) && GeneralOptions.installVersionCode <= 1045) {
            val guide = NewLandscapeOfferGuide(this, id, R.drawable.ocean_promo_512)
            var dialog = guide.dialog
            dialog.setCaption(Strings.get("Updated"))
            val info = LandscapeInfoCollection.get(id) as LandscapeInfo
            dialog.setTitle(Strings.get(checkNotNull(info.manifest.name)) + " - " + Strings.get("Updated"))
            dialog.setDescription("\ud83d\udc33\u26f5\ud83d\udef3\ufe0f " + Strings.get("Fish and ships"))
            guide.setFeatureId(seenKey)
            startGuide(guide)
            return true
        }


        return false
    }


    /**
     * Shows the warning dialog and finishes at once. The dialog stays on screen on its own and
     * does not hold the guide open.
     */
    private inner class ExternalStorageGuide(host: StartupGuideController) : Feature(host) {
        override fun onShow() {
            showExternalStorageWarning()
            finish()
        }
    }

    /**
     * The checkbox starts checked. OK writes its state to toShowExternalStorageAlert, which
     * startFirstGuide2 tests, so unchecking it stops later warnings. Cancelling the dialog leaves
     * the flag as it was, so the warning comes back.
     */
    private fun showExternalStorageWarning() {
        val checkBoxView: View = View.inflate(mainFragment.activity, R.layout.alert_check_box, null)
        val checkbox = checkBoxView.findViewById<View>(R.id.alert_checkbox) as CheckBox
        checkbox.setChecked(true)
        checkbox.setText(Strings.get("Show again"))
        val builder = AlertDialog.Builder(mainFragment.activity)
        val title: String = Strings.get("YoWindow installed on an external storage.")
        val message: String =
            "WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."
        builder.setMessage(Strings.get(message))
            .setView(checkBoxView)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK", { dialog: DialogInterface?, item: Int ->
                GeneralOptions.toShowExternalStorageAlert = checkbox.isChecked()
            })
        val alert = builder.create()
        alert.show()
    }

    /**
     * Starts a chain of 'first start' feature screens.
     */
    fun startFirstGuide2() {
        // The flag is set before the hasGuide check. A call that returns early because another
        // guide is running still makes the next call throw.
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        firstGuideStarted = true
        // Nothing is queued while another guide is running; this path does not retry the
        // first-start checks.
        if (mainFragment.appWindow.guideController.hasGuide()) {
            // already other guide are running
            return
        }

        // With no fixed home location, only HomeLocationGuide starts here; homeGuideListener then
        // carries on the chain.
        val locationManager = YoModel.locationManager
        if (locationManager.fixedHomeId == null) {
            val g = HomeLocationGuide(this)
            g.event.add(homeGuideListener)
            startGuide(g)
            return
        }
        // UI tests get the home location step and nothing after it.
        if (BuildFlags.isUiTest) {
            return
        }
        val generalOptions = GeneralOptions
        // The tutorial is not complete, so this starts the swipe guide without showAtOnce. Its
        // listener continues the chain to the permission step.
        if (!generalOptions.isTutorialComplete) {
            Log2.d("First TimeSwipeGuide()")
            val g = TimeSwipeGuide(this)
            g.event.add(swipeGuideListener)
            startGuide(g)
            return
        }

        // The HUD is hidden and the swipe-down tutorial is unfinished, so this starts a persistent
        // TutorialController in DEFAULT_MODE. That is the same setup showSwipeGuide uses.
        if (!UiOptions.hud.isVisible && !generalOptions.isTutorialSwipeDownComplete) {
            val g = TutorialController(this)
            g.shownCount = TutorialHudSwipeController.DEFAULT_MODE
            g.persistent = true
            startGuide(g)
            return
        }
        // Mirrors startInspectorTutorial, including the shared inspectorStarted guard. Its
        // listener leads on to the landscape step.
        if (!generalOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            if (inspectorStarted) {
                Logger.warn("Inspector Tutorial was already started")
                return
            }
            inspectorStarted = true
            val g = InspectorGuide(this)
            g.event.add(inspectorGuideListener)
            startGuide(g)
            return
        }

        // The same permission test as startPermissionTutorial, inlined. When it fails, the checks
        // continue instead of jumping to the inspector.
        if (Build.VERSION.SDK_INT >= 33) {
            var notificationsEnabled = DeviceUtils.isNotificationsEnabled(AppContext.getInstance().getContext())
            if (!notificationsEnabled && !generalOptions.isNotificationPermissionRequested) {
                val g = NotificationPermissionGuide(this)
                g.event.add(permissionGuideListener)
                startGuide(g)
                return
            }
        }

        // The consent flow is attached only when remote config enables it, a controller exists and
        // consent is required. There is no return here, so the checks below still run.
        if (YoModel.remoteConfig.getBoolean("support_gdpr")) {
            val c = YoModel.ad.gdprController as AdTaskHost?
            if (c != null) {
                if (c.isConsentRequired()) {
                    (c as AdTaskHost).attachFragment(mainFragment)
                }
            }
        }

        // A persistent guide, which shows whenever PaymentBackSoonGuide.shouldShow holds.
        if (PaymentBackSoonGuide.shouldShow()) {
            val guide = PaymentBackSoonGuide(this)
            guide.persistent = true
            startGuide(guide)
            return
        }
        // The home location's info is used below for the notable-date check and later for the
        // daylight check.
        val locationId = locationManager.resolveHomeId()
        val info = LocationInfoCollection.get(locationId)

        val dateTime = TimeUtils.getLocalTime(info.timeZone)
        // The date is tested in the home time zone. The egg hunt welcome shows only when fun
        // features are enabled and the welcome has not been seen.
        if (info.isNotableDate(dateTime, 4)) {
            if (generalOptions.haveFun.isEnabled && !EggHuntOptions.isWelcomeSeen) {
                val g = EggHuntGuide(this)
                startGuide(g)
                return
            }
        }
        // If landscape notifications are turned off, the landscapes are marked notified and the
        // checks go on. Turning notifications back on later will not bring these landscapes up
        // again.
        val unnotifiedLandscapes = LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId)
        if (unnotifiedLandscapes.size != 0) {
            if (NotificationOptions.isLandscapeNotificationsEnabled) {
                val g = NewLandscapesGuide(this)
                startGuide(g)
                return
            } else {
                // user option does not allow to show notification
                // clear notification flag
                LocationLandscapeUtil.markAllLandscapesNotified(locationId)
            }
        }

        // Same pattern as above, but driven by a stored pending flag. The guide is told to show
        // its dialog.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (NotificationOptions.isLandscapeNotificationsEnabled) {
                val g = NewLandscapesGuide(this)
                g.setShowDialog(true)
                startGuide(g)
                return
            } else {
                // user option does not allow to show notification
                // clear notification flag
                GeneralSettings.setNewLandscapesNotificationPending(false)
            }
        }

        // The first-start path reaches the same landscape guide as showLandscapeTutorial when the
        // earlier checks pass by.
        if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
            startGuide(OpenLandscapeGuide(this))
            return
        }


        // For install version codes below 1306, this shows while the remote flag is on and the
        // feature has not been seen.
        if (generalOptions.installVersionCode < 1306) {
            if (!GeneralOptions.wasFeatureSeen("unlimitedRadar") && YoModel.remoteConfig.getBoolean("show_radar_button")) {
                startGuide(RadarFeature(this))
                return
            }
        }

        // In debug builds this starts every time for installs below 1335, whether or not the
        // feature was seen.
        if (generalOptions.installVersionCode < 1335) {
            if (!GeneralOptions.wasFeatureSeen("waterOnPhoto") || DebugFlags.debug) {
                startGuide(WaterFeature(this))
                return
            }
        }

        // The guide needs neither radar feature to be seen, the remote flag to be on, and
        // precipitation today in the forecast. The forecast comes from a fresh Location object set
        // to the selected location, not the home location.
        if (!GeneralOptions.wasFeatureSeen("radarButton") && !GeneralOptions.wasFeatureSeen("radar")) {
            if (YoModel.remoteConfig.getBoolean("show_radar_button")) {
                val oldLocation = Location(locationManager, "checkForecastForRadarGuide")
                oldLocation.select(locationManager.selectedId)
                val forecast = oldLocation.weather.forecast
                if (forecast.checkPrecipitationToday()) {
                    startGuide(RadarButtonGuide(this))
                    return
                }
            }
        }
        // This analytics event is logged on every run that gets this far, which means no earlier
        // guide started.
        val isSystemApp = DeviceUtils.isSystemApp(AppContext.getInstance().getContext())
        val map = HashMap<String, Any?>()
        map["action"] = TextBreaker.format(isSystemApp);
        Analytics.logEvent("externalStorage", map)

        // FLAG_EXTERNAL_STORAGE is set in applicationInfo.flags when the app is installed on
        // external storage. The warning repeats until the user unchecks its box.
        if (generalOptions.toShowExternalStorageAlert && (AppContext.getInstance().getContext().applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            startGuide(ExternalStorageGuide(this))
            return
        }

        // Guides from here on run only once the HUD swipe has been learned (swiped both ways,
        // tutorial completed or cancelled) or in the first 14 sessions; otherwise the else branch
        // shows TutorialController again. Outside debug, "activitySessionCount < 15 &&
        // !DebugFlags.debug" binds tighter than the ||, so it is one clause of its own.
        if ((generalOptions.wasHudSwipedUp && generalOptions.wasHudSwipedDown)
            || generalOptions.isTutorialSwipeDownComplete
            || generalOptions.isTutorialSwipeDownCancelled
            || GeneralSettings.getActivitySessionCount() < 15 && !DebugFlags.debug
        ) {
            // psiPostponed is true when the PSI timestamp is set and less than 60000 ms old. For
            // example, now minus ts equal to 30000 postpones the rate guide.
            val now = TimeUtils.currentTimeMillis()
            val ts = AdsSettings.INSTANCE.psiDisplayTimestamp
            val psiPostponed = !TimeUtils.isUnset(ts) && (now - ts) < 60000L
            // The rate guide needs store linking to be allowed, a rating to be required, the free
            // version, and at least 25 activity sessions.
            if (!YoModel.avoidStoreLinking && generalOptions.isRateRequired() && YoModel.isFree && GeneralSettings.getActivitySessionCount() >= 25L && !psiPostponed) {
                startGuide(RateGuide(this))
                return
            }
            if (showUpdatePromo()) {
                return
            }

            // isDaylight is used only by the photo landscape offer below.
            val isDaylight = info.isDaylight(TimeUtils.currentTimeMillis())
            // photo
            if (!generalOptions.wasPhotoLandscapeMade) {
                // A launch count of -1 turns the offer off. Otherwise it shows once the session
                // count reaches it and it is daytime at home. For example, launch count 10,
                // session 12 and daylight start the guide; at night it waits.
                val launchCount = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
                if (launchCount == -1L) {
                    // skip this offer
                } else {
                    if (GeneralSettings.getActivitySessionCount() >= launchCount) {
                        if (isDaylight) {
                            startGuide(PhotoLandscapeGuide(this))
                            return
                        }
                    }
                }
            }

            // sale
            val model = YoModel
            // The sale applies only in sale mode, to free users who have never tried the
            // introductory subscription.
            if (model.licenseManager.isSaleMode && model.licenseManager.isFree
                && !SubscriptionState.hasUserTriedIntroductorySubscription
            ) {
                val t = TimeUtils.currentTimeMillis()
                val lastSaleDate: Long = generalOptions.lastSaleDate
                // 30 days
                if (lastSaleDate == 0L || lastSaleDate + 2592000000L < t) {
                    generalOptions.lastSaleDate = t
                    GeneralOptions.setNextOfferLaunchCount("sale", 0)
                    GeneralOptions.setOfferLaunchDelta("sale", 4L)
                }
                val launchCount = GeneralOptions.getNextOfferLaunchCount("sale")
                if (launchCount != -1L && GeneralSettings.getActivitySessionCount() >= launchCount) {
                    startGuide(SaleGuide(this))
                    return
                }
            }
            if (PreloadGuide.isNeeded(mainFragment.activity)) {
                startGuide(PreloadGuide(this))
                return
            }

            val context = mainFragment.requireContext()
            if (AlarmClockGuide.isAlarmGuideNeeded(context)) {
                startGuide(AlarmClockGuide(this))
                return
            }


            // TemperatureNotification
            val launchCount = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
            // The session-count gate works as in the photo offer: -1 turns it off, otherwise it
            // waits until the session count reaches the stored value.
            if (TemperatureNotificationGuide.shouldShow() && launchCount != -1L && GeneralSettings.getActivitySessionCount() >= launchCount) {
                startGuide(TemperatureNotificationGuide(this))
                return
            }

            // The guide runs only while exact alarms cannot be scheduled and at least one alarm is
            // enabled. The loop stops at the first enabled alarm, and an empty list starts
            // nothing. The guide is persistent.
            if (!AlarmUtils.canScheduleExactAlarms(mainFragment.requireContext())) {
                var list = Alarm.getAlarms(mainFragment.requireContext().contentResolver)
                var needed = false
                for (alarm in list) {
                    if (alarm.enabled) {
                        needed = true
                        break
                    }
                }
                if (needed) {
                    var g = ExactAlarmGuide(this)
                    g.persistent = true
                    startGuide(g)
                    return
                }
            }

            if (BackgroundLocationGuide.shouldShowGuide(mainFragment.activity)) {
                startGuide(BackgroundLocationGuide(this))
                return
            }

            // Only for install version codes below 1078, and only until the guide has been seen.
            if (generalOptions.installVersionCode < 1078 && !generalOptions.wasOpenAnyLandscapeSeen) {
                startGuide(OpenAnyLandscapeGuide(this))
                return
            }

            // The final fallback: it shows until the report-weather feature is marked seen.
            if (!GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
                startGuide(ReportWeatherButtonGuide(this))
                return
            }
        } else {
            // Reached when the HUD swipe is not yet learned. Unlike showSwipeGuide, this
            // TutorialController is neither persistent nor set to DEFAULT_MODE.
            startGuide(TutorialController(this))
        }
    }

    /**
     * onShow waits for the window to be ready, then listens for the interstitial helper closing
     * and starts the helper. On close, the listener removes itself and posts finish to the app
     * thread. The companion instance tracks the live guide: a second one logs a warning but
     * replaces it, and onFinish clears it.
     */
    class InspectorGuide(host: StartupGuideController) : Feature(host) {
        private val windowListener: EventListener<Any?> = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                if (isFinished) {
                    return
                }
                val fragment = appWindow as MainActivity2
                fragment.interstitialHelper.onClose.remove(this)
                // finish runs later on the posted task, so skipped and isFinished are checked
                // again inside it, because either may have changed before the task runs.
                AppHolder.get().thread.post {
                    if (skipped) {
                        return@post
                    }
                    if (isFinished) {
                        return@post
                    }
                    finish()
                }
            }
        }

        init {
            if (instance != null) {
                Logger.warn("ourInstance is not null")
            }
            instance = this
        }

        /**
         * If the guide finished before the window became ready, the helper is never started.
         */
        override fun onShow() {
            appWindow.onReady.add {
                if (isFinished) {
                    return@add
                }
                val fragment = appWindow as MainActivity2
                val helper = fragment.interstitialHelper
                helper.onClose.add(windowListener)
                helper.start()
            }
        }

        /**
         * Clears the tracked instance so the next InspectorGuide does not log the duplicate
         * warning.
         */
        override fun onFinish() {
            super.onFinish()
            instance = null
        }

        companion object {
            private var instance: InspectorGuide? = null
        }
    }

    /**
     * Uses the same single-instance tracking as InspectorGuide: a warning when one already exists,
     * cleared in onFinish.
     */
    class RateGuide(host: StartupGuideController) : Feature(host) {
        init {
            if (instance != null) {
                Logger.warn("ourInstance is not null")
            }
            instance = this
        }

        override fun onShow() {
            val activity = appWindow as MainActivity2
            val fragment = activity.fragment as MainFragment
            // The rate guide shows the five-star dialog and finishes at once.
            fragment.fiveStarDialogController.showRateDialog()
            finish()
        }

        override fun onFinish() {
            super.onFinish()
            instance = null
        }

        companion object {
            private var instance: RateGuide? = null
        }
    }

    /**
     * Does nothing while a TutorialController is the current guide. Otherwise it starts one,
     * persistent and in DEFAULT_MODE.
     */
    override fun showSwipeGuide() {
        if (currentGuide is TutorialController) {
            return
        }
        val g = TutorialController(this)
        g.shownCount = TutorialHudSwipeController.DEFAULT_MODE
        g.persistent = true
        startGuide(g)
    }

    /** The landscape guide waiting to be shown, until the window is ready for it. */
    var currentRequest: LandscapeGuideRequest? = null
        private set

    /**
     * Shows the guide of a landscape: its card, over the landscape organizer. A request made
     * before the window is ready waits as [currentRequest] and is shown by [showPendingRequest].
     */
    fun open(request: LandscapeGuideRequest) {
        currentRequest = request
        showPendingRequest()
    }

    /**
     * The request stays pending until the fragment reports ready. A later open call replaces any
     * older pending request, so only the newest one is shown.
     */
    fun showPendingRequest() {
        val request = currentRequest ?: return
        val fragment = mainFragment
        if (!fragment.isAppReady()) {
            return
        }
        currentRequest = null
        val card = LandscapeCardController(fragment.landscapeOrganizerController)
        card.open(request.landscapeId)
    }

    /**
     * Evaluated on every access. It throws ClassCastException if the window or its fragment is not
     * of the expected type.
     */
    override val mainFragment: MainFragment
        get() {
            val activity = window as MainActivity2
            return activity.fragment as MainFragment
        }


    /**
     * The message shows url, but the Open button routes to action, so the two can differ. There is
     * no negative button; the user dismisses the dialog by cancelling.
     */
    fun showLinkDialog(caption: String, url: String, action: String) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder
            .setTitle(caption)
            .setMessage(url)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(Strings.get("Open"), { dialog: DialogInterface?, pos: Int ->
                mainFragment.router.openUrl(action)
            })
        val alert = builder.create()
        alert.show()
    }

    /**
     * The local named url holds the localized message text, not a link. The Update button opens
     * the store.
     */
    fun showUpdateRequiredDialog(caption: String) {
        val url = Strings.get("You need to update YoWindow")

        val builder = AlertDialog.Builder(mainFragment.activity)
        builder
            .setMessage(url)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(caption)
            .setPositiveButton(Strings.get("Update"), { dialog: DialogInterface?, pos: Int ->
                mainFragment.openStoreForUpdate()
            })
        val alert = builder.create()
        alert.show()
    }
}
