/*
 * Connects the app model's UI callbacks to Android dialogs and fragment screens, and runs the main
 * window's startup and teardown. Preload ends in onPreloadFinished, which steps the root
 * controller, wires its listeners and queues the moment override on the GL thread.
 * onPreloadCleanup then queues onLoadStart on the Clock thread, which starts ads, weather refresh
 * and license listening before setting ready and dispatching onReady. Work crosses between the
 * main thread and the GL thread through posted tasks, and each task first checks isDisposed so it
 * does nothing once the window is gone. weatherCheckDeadline is shared by handleIntent, onTick and
 * refreshWeatherIfDue and gates the weather reload on entry. onDispose releases the controllers
 * only after ready has been set.
 */
package yo.app

import app.ui.report.ReportWeatherDialog
import activity.AndroidWindowDelegate
import app.feature.TimeSwipeTutorialController
import app.feature.TutorialHudSwipeController
import activity.IntentUtil
import app.debug.MainFragment
import activity.MomentOverride
import activity.openLandscapePicker

import ads.InterstitialAdOwner

import core.AnalyticsCategory

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import permission.PermissionGrant

import app.bridge.Analytics
import app.bridge.Callback2
import core.Clock
import app.device.DeviceInfo
import app.bridge.ErrorReporter
import core.Logger

import content.ContentLandscapes

import config.FeatureFlags
import app.bridge.BuildFlags

import app.feature.StartupGuideController
import guide.LandscapeGuideRequest

import i18n.Strings

import interstitial.InterstitialHelper

import menu.SimpleMenuAdapter

import pixi.gl.GlRenderer

import preload.AndroidWindowPreloadTask

import psi.PsiHelper

import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiTexture

import yo.lib.mp.model.options.SoundOptions

import splash.SplashHelper

import text.TextUtil


import time.TimeUtils

import view.AndroidGlView

import app.model.AppWindow

import yo.app.view.ads.InterstitialController
import yo.app.view.ads.MainWindowBannerController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * Android window that controls the main view.
 */
abstract class MainActivity2(
    val context: Context,
    androidView: View,
    clientItem: String
) : AppWindow(clientItem) {
    /**
     * Lateinit and not set here, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: ViewGroup
    @JvmField
    val androidView: View = androidView
    @JvmField
    val hostLoadedSignal: Signal<Any?> = Signal()
    @JvmField
    val disposedSignal: Signal<Any?> = Signal()
    /**
     * Must be set by a subclass before any appModel callback runs. Most callbacks cast it to
     * MainFragment, and that cast throws ClassCastException for any other fragment type.
     */
    lateinit var fragment: Fragment
        protected set

    @JvmField
    var clientItemId: String? = null

    /**
     * Becomes true in onHostLoaded and is never reset to false in this class.
     */
    private var hostLoaded: Boolean = false
    /**
     * Dispatched with null by requestLandscapeReset.
     */
    @JvmField
    val resetEvent: Signal<Any?> = Signal()
    @JvmField
    var resumeSignal: Signal<Any?> = Signal()
    /**
     * Read by applyMomentOverride. A localDay or localTime of zero leaves that part of the moment
     * unchanged.
     */
    @JvmField
    var momentOverride: MomentOverride = MomentOverride()
    /**
     * Written through setSplashAdPendingFlag and read in onLoadStart. showSplashAdOrInterstitial
     * clears it, so a pending splash is shown at most once per set.
     */
    var splashAdPending: Boolean = false
        private set

    private var splashHelper: SplashHelper? = null

    /**
     * Builds the helper on first read and caches it in splashHelper, so later reads return the
     * same instance.
     */
    val splashHelperLazy: SplashHelper
        get() {
            val value = splashHelper
            if (value != null) return value
            val created = SplashHelper(this)
            splashHelper = created
            return created
        }

    private var psiHelper: PsiHelper? = null

    /**
     * Builds the helper on first read and caches it, the same way as splashHelperLazy.
     */
    val psiHelperLazy: PsiHelper
        get() {
            val value = psiHelper
            if (value != null) return value
            val created = PsiHelper(this)
            psiHelper = created
            return created
        }

    /**
     * Replaced by each startBannerController call. onDispose disposes it and sets it to null.
     */
    private var bannerController: MainWindowBannerController? = null
    var interstitialController: InterstitialController? = null
        private set
    private var nativeInterstitialController: NativeInterstitialController? = null

    /**
     * A Kotlin lazy delegate, built on first access with the default synchronized mode.
     */
    val hostHelper: TimeSwipeTutorialController by lazy { TimeSwipeTutorialController(this) }
    private var hostHelperRef: TimeSwipeTutorialController? = null

    val interstitialHelper: InterstitialHelper by lazy { InterstitialHelper(this) }
    private var interstitialHelperRef: InterstitialHelper? = null

    val trialHelper: TutorialHudSwipeController by lazy { TutorialHudSwipeController(this) }
    private var adsHelper: TutorialHudSwipeController? = null

    /**
     * -1 means no deadline. Otherwise it holds a time from TimeUtils.now() before which
     * refreshWeatherIfDue does nothing. handleIntent sets it and onTick clears it once it has
     * passed.
     */
    private var weatherCheckDeadline: Long = -1

    /** The texture of an atlas the window owns, released with it. */
    private var textureAtlas: PixiTexture? = null

    init {
        // Ignored while stopped. On devices that are neither TV nor car, it logs the tap, records
        // it in GeneralOptions, saves options and opens the picker. TV and car fall through to
        // MainFragment.openLandscapes.
        appModel.onOpenLandscapes = onOpenLandscapes@{
            if (stopped) return@onOpenLandscapes
            val mainFragment = fragment as MainFragment
            if (!BuildFlags.isTv && !DeviceInfo.isCar) {
                val params = HashMap<String, String>()
                params["name"] = "button_open_landscape"
                Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
                GeneralOptions.landscapeButtonTapped()
                YoModel.options.apply()
                openLandscapePicker(mainFragment.landscapeNavigator)
                return@onOpenLandscapes
            }
            mainFragment.openLandscapes()
        }

        // After the store opens, the discount-sale feature is marked seen once. That happens only
        // when the license is free, sale mode is on, the feature id is non-null and the feature
        // was not already seen.
        appModel.onOpenStore = {
            (fragment as MainFragment).openStore()
            val discountSaleFeatureId = YoModel.licenseManager.discountSaleFeatureId
            val wasSeen = discountSaleFeatureId != null && GeneralOptions.wasFeatureSeen(discountSaleFeatureId)
            if (YoModel.licenseManager.isFree && YoModel.licenseManager.isSaleMode && !wasSeen
                && discountSaleFeatureId != null
            ) {
                // Once marked, wasSeen is true on later opens, so this runs at most once per
                // feature id.
                GeneralOptions.markFeatureSeen(discountSaleFeatureId)
            }
        }

        // Opens the settings screen through the MainFragment cast.
        appModel.onOpenSettings = {
            (fragment as MainFragment).showSettings()
        }

        // Marks "radar" seen on every open; repeat marks are harmless.
        appModel.onOpenRadar = {
            (fragment as MainFragment).showRadar()
            GeneralOptions.markFeatureSeen("radar")
        }

        appModel.reportWeatherAction = {
            // The report button calls from the GL thread; the dialog opens on the main thread.
            Clock.mainThread().post {
                ReportWeatherDialog().show((fragment as MainFragment).childFragmentManager, "reportWeather")
            }
        }

        appModel.menuAction = {
            // The menu buttons call from the GL thread; the overflow menu opens on the main thread.
            Clock.mainThread().post {
                (fragment as MainFragment).openOverflowMenu()
            }
        }

        appModel.onOpenLocations = {
            (fragment as MainFragment).showLocations()
        }

        appModel.onOpenWeather = {
            // The weather bar calls from the GL thread; the UI options change on the main thread.
            Clock.mainThread().post {
                (fragment as MainFragment).showWeatherDetails()
            }
        }

        // Uses activity (the fragment's host activity) rather than appContext. The message falls
        // back to technicalMessage when userMessage is null.
        appModel.onShowError = { error: RsError ->
            val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
            builder.setTitle(Strings.translate("Error"))
            val userMessage = error.userMessage
            builder.setMessage(userMessage ?: error.technicalMessage)
            val dialog: Dialog = builder.create()
            dialog.show()
        }

        // Returns false on phones so the caller handles the shortcut itself. On TV or car it opens
        // the landscapes screen and returns true.
        appModel.onOpenLandscapesShortcut = {
            val handled: Boolean
            if (!BuildFlags.isTv && !DeviceInfo.isCar) {
                handled = false
            } else {
                (fragment as MainFragment).openLandscapes()
                handled = true
            }
            handled
        }

        // trimIndent drops the blank first and last lines and strips the 12-space indent. "\n
        // Good job.\n            \n            " becomes "Good job.\n", so free users get "Good
        // job.\n\nYour reward - No advertising for 7 days" (before translation).
        appModel.onEggHuntComplete = {
            val title = Strings.translate("You have found all the eggs!")
            val goodJob = ("\n            " + Strings.translate("Good job.") + "\n            \n            ").trimIndent()
            val description = if (YoModel.licenseManager.isFree) {
                goodJob + "\n" + Strings.translate("Your reward") + " - " +
                    Strings.format("No advertising for {0} days", "7")
            } else {
                goodJob
            }
            val builder = androidx.appcompat.app.AlertDialog.Builder(appContext)
            val view = LayoutInflater.from(appContext).inflate(R.layout.top_image_dialog_layout, null)
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.description).text = description
            builder.setView(view).setCancelable(true)
            val dialog: Dialog = builder.create()
            view.findViewById<Button>(R.id.button).setOnClickListener { dialog.dismiss() }
            val image = view.findViewById<ImageView>(R.id.image)
            image.setImageDrawable(
                ResourcesCompat.getDrawable(fragment.resources, R.drawable.egg_hunt_512, null)
            )
            image.setOnClickListener { dialog.dismiss() }
            image.visibility = if (orientation != 1 && !FeatureFlags.isTablet()) View.GONE else View.VISIBLE
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        // A cancelable dialog with the translated "Idea" title and the hint text as its message.
        appModel.onShowHint = { hint: String ->
            val title = Strings.translate("Idea")
            val builder = androidx.appcompat.app.AlertDialog.Builder(appContext)
            builder.setTitle(title).setMessage(hint).setCancelable(true)
            val dialog: Dialog = builder.create()
            dialog.show()
        }

        // Has only a positive button. Cancelling the dialog does nothing, while "Yes" logs the
        // restart and posts RestartWindowAction to the GL thread.
        appModel.onEggHuntReplay = {
            val title = Strings.translate("Easter egg hunt")
            val message = Strings.translate("Play again?")
            val builder = androidx.appcompat.app.AlertDialog.Builder(appContext)
            builder.setTitle(title).setMessage(message).setCancelable(true)
            val yes = Strings.translate("Yes")
            builder.setPositiveButton(yes) { _, _ ->
                val params = HashMap<String, String>()
                params["action"] = "restart"
                Analytics.logEvent("eggHunt", params)
                glThreadController.post(RestartWindowAction(this)::invoke)
            }
            val dialog: Dialog = builder.create()
            dialog.show()
        }

        // Builds its text the same way as onEggHuntComplete: "You won!\n", plus the reward line
        // for free licenses.
        appModel.onFootballWon = {
            val title = Strings.translate("Football")
            val wonText = ("\n            " + Strings.translate("You won!") + "\n            \n            ").trimIndent()
            val message = if (YoModel.licenseManager.isFree) {
                wonText + "\n" + Strings.translate("Your reward") + " - " +
                    Strings.format("No advertising for {0} days", "7")
            } else {
                wonText
            }
            val builder = androidx.appcompat.app.AlertDialog.Builder(appContext)
            builder.setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val dialog: Dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        // A debug list of four intensities. Picking "default" sets the precipitation error to
        // "notProvided" and leaves mode and intensity as they are. Any other pick clears the
        // error, sets the mode to "snow" if it was null, then sets the intensity.
        appModel.onDebugPrecipitation = {
            val listContext = appContext
            val inflater = listContext.getSystemService("layout_inflater") as LayoutInflater
            val view = inflater.inflate(R.layout.simple_list_layout, null)
            val list = view.findViewById<View>(R.id.list) as ListView
            val items = arrayOf(
                SimpleMenuAdapter.Item("default", "default"),
                SimpleMenuAdapter.Item("light", "light"),
                SimpleMenuAdapter.Item("regular", "regular"),
                SimpleMenuAdapter.Item("heavy", "heavy")
            )
            list.adapter = SimpleMenuAdapter(listContext, R.layout.simple_list_item, R.id.simple_list_item, items)
            list.setOnItemClickListener { _, _, position, _ ->
                val item = list.adapter.getItem(position) as SimpleMenuAdapter.Item
                val intensity = item.value
                val weatherController = glModel.momentModel.weatherController
                val debugWeather = weatherController.debugWeather
                    ?: throw IllegalStateException("Required value was null.")
                val precipitation = debugWeather.sky.precipitation
                val isDefault = TextUtil.equal(intensity, "default")
                precipitation.error = if (isDefault) "notProvided" else null
                if (!isDefault) {
                    if (precipitation.mode == null) {
                        precipitation.mode = "snow"
                    }
                    precipitation.intensity = intensity
                }
                // The change is made on the main thread; the invalidation runs on the GL thread.
                glThreadController.post(InvalidateMomentAction(weatherController)::invoke)
            }
            val builder = AlertDialog.Builder(listContext)
            builder.setView(view)
            builder.create().show()
        }

        // The handler is a ParallaxQualityDialog instance built with this window.
        appModel.onParallaxQuality = ParallaxQualityDialog(this)

        // Sets the host activity's requested orientation; requireActivity throws
        // IllegalStateException if the fragment is detached.
        appModel.onLockPortrait = {
            fragment.requireActivity().requestedOrientation = 1
        }

        appModel.onUnlockOrientation = {
            fragment.requireActivity().requestedOrientation = 2
        }

        appModel.onShowMessage = { title: String, message: String ->
            (fragment as MainFragment).showMessage(title, message)
        }
    }

    /**
     * Passed as the completion callback to both splash paths; it only calls noOp.
     */
    private val splashCallback = Runnable { noOp() }

    /**
     * Added in onLoadStart and removed in onDispose. On each license change it updates the
     * limited-days count and redraws the main view, unless the window is disposed.
     */
    private val licenseListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDisposed()) return
            refreshMainView()
        }
    }

    val appContext: Context
        get() = this.context

    /**
     * Throws IllegalStateException when the fragment is not attached to an activity.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    val orientation: Int
        get() = this.context.resources.configuration.orientation

    /**
     * Casts glView, so it throws ClassCastException if the GL view is not an AndroidGlView.
     */
    val androidGlView: AndroidGlView
        get() = glView as AndroidGlView

    abstract fun requestPermissions(permissions: Array<out String>, callback: PermissionGrant)

    abstract fun setOrientationMode(mode: Int)

    abstract fun attachInputListener(listener: PermissionGrant)

    /**
     * An external launch sets the deadline 300000 ms (5 minutes) ahead, which holds back
     * refreshWeatherIfDue until it passes. Any other intent only clears the deadline.
     */
    fun handleIntent(intent: Intent) {
        weatherCheckDeadline = -1L
        if (!IntentUtil.isExternalLaunch(intent)) {
            return
        }
        weatherCheckDeadline = TimeUtils.now() + 300000L
    }

    fun setSplashAdPendingFlag(value: Boolean) {
        splashAdPending = value
    }

    /**
     * Creates the interstitial controller on first use, caches it in interstitialController and
     * returns the cached one after that.
     */
    private fun obtainInterstitialController(): InterstitialController {
        val value = interstitialController
        if (value != null) return value
        val created = InterstitialController(this)
        interstitialController = created
        return created
    }

    fun onBeforeShow() {
    }

    /**
     * For example, handleIntent at time T sets the deadline to T+300000. The first tick after that
     * resets it to -1, and if loaded is true the same tick checks weather.
     */
    fun onTick() {
        if (weatherCheckDeadline != -1L && TimeUtils.now() > weatherCheckDeadline) {
            weatherCheckDeadline = -1L
        }

        if (loaded) {
            refreshWeatherIfDue()
        }
    }

    /**
     * Resumes the surface view before turning rendering back on.
     */
    override fun onStartContent() {
        androidGlView.surfaceView.onResume()
        (androidGlView.renderer as GlRenderer).setRendering(true)
    }

    /**
     * Turns rendering off at once. The pause is posted to the GL thread, which then posts
     * PauseViewAction to the Clock thread, so it runs after GL tasks queued earlier.
     */
    override fun onStopContent() {
        (androidGlView.renderer as GlRenderer).setRendering(false)
        glThreadController.post {
            if (isDisposed()) return@post
            Clock.get().post(PauseViewAction(this)::invoke)
        }
    }

    /**
     * Must be called on the Clock thread; checkThread enforces that.
     */
    fun isHostReady(): Boolean {
        Clock.get().checkThread()
        return loaded && glView.scene.hasLandscapeHost
    }

    /**
     * Main thread only, and only after preload; otherwise it throws. A null id is ignored. Content
     * landscapes are rejected when ContentLandscapes is unsupported.
     */
    fun selectLandscape(landscapeId: String?, animate: Boolean) {
        Clock.mainThread().checkThread()
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        if (landscapeId == null) return
        if (!ContentLandscapes.isSupported() && landscapeId.startsWith("content")) {
            throw IllegalArgumentException("content landscape is NOT supported at this level")
        }

        // The new id is stored in the city info and saved before the load is posted. loadLandscape
        // gets !animate as its second argument.
        val cityInfo = glModel.location.resolveCityInfo()
        cityInfo.setLandscapeId(landscapeId)
        LocationInfoCollection.apply()
        glThreadController.post(object : Callback2 {
            override fun run() {
                if (isDisposed()) return
                loadLandscape(landscapeId, !animate)
            }
        })
    }

    /**
     * Throws when the id is not in LandscapeInfoCollection, or when guideController is not a
     * StartupGuideController.
     */
    internal fun openLandscapeGuide(landscapeId: String, showCards: Boolean) {
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            ?: throw IllegalStateException("Required value was null.")
        val controller = guideController as StartupGuideController
        val request = LandscapeGuideRequest(controller, landscapeInfo.id)
        request.showCards = showCards
        controller.open(request)
    }

    /**
     * The lock-screen flag is copied only when state is not 2 and the fragment is a MainFragment.
     * The new controller is started before it replaces the stored one.
     */
    private fun startBannerController() {
        val bannerController = MainWindowBannerController(this)
        if (state != 2) {
            val fragment = this.fragment
            if (fragment is MainFragment) {
                bannerController.setOnLockScreen(fragment.isOnLockScreen())
            }
        }
        bannerController.start()
        this.bannerController = bannerController
    }

    fun rebuildBanner() {
        startBannerController()
    }

    /**
     * The flag is set before the dispatch, so listeners see hostLoaded as true.
     */
    fun onHostLoaded() {
        if (AppWindow.logEnabled) {
            Logger.log("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedSignal.dispatch(null)
    }

    fun requestLandscapeReset() {
        resetEvent.dispatch(null)
    }

    /**
     * The timeout is in seconds and is scaled to milliseconds. With a timeout of 3600 and a stored
     * timestamp T, the display becomes due after T+3600000. An unset timestamp is always due.
     */
    fun isPsiDisplayDue(): Boolean {
        val now = TimeUtils.now()
        val timeout = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val timestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
        return TimeUtils.isUnset(timestamp) || now > timestamp + timeout * 1000L
    }

    /**
     * Runs on the Clock thread, posted by onPreloadCleanup. When state is 2, the saved volume is
     * applied to the sound manager.
     */
    fun onLoadStart() {
        Clock.get().checkThread()
        if (state == 2) {
            val volume = SoundOptions.volume
            soundManager.setVolume(volume)
        }

        updateLimitedDays()
        // Removed again in onDispose; registering before the ready flag lets license changes
        // during startup redraw the view.
        YoModel.licenseManager.onChange.add(licenseListener)
        refreshWeatherIfDue()
        AndroidWindowDelegate(this, appContext).attach()

        val options = GeneralOptions
        // Each upgrade runs at most once, because its flag is set and saved in options before the
        // digests are discarded. A single start can run both upgrades, which discards the digests
        // twice.
        if (options.installVersionCode < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardAllDigests()
        }

        if (options.installVersionCode < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            Logger.log("Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            discardAllDigests()
        }

        // The interstitial controller starts only when state is 1 and splash ads are not disabled.
        // The banner starts in every case.
        if (state == 1 && !DebugOptions.isSplashAdsDisabled) {
            obtainInterstitialController().start()
        }
        startBannerController()

        // A pending splash shows only when the window is neither stopped nor paused and
        // shouldSkipSplashAd returns false.
        if (splashAdPending && !stopped && !paused && !shouldSkipSplashAd()) {
            showSplashAdOrInterstitial()
        }

        // ready is set before onReady fires. onDispose checks it to choose between a full release
        // and only the base class dispose.
        ready = true
        onReady.dispatch(null)
        // The first-start guide chain (home location, time swipe, permissions, offers) begins
        // once the window is ready (the main screen's; the TV window has no such chain).
        (guideController as? StartupGuideController)?.startFirstGuide2()
    }

    /**
     * Skips when splash ads are disabled in debug options, or when state is 1 and a startup guide
     * request is open. It also skips when no native splash ad is loaded and the buy-unlimited
     * offer was shown within its timeout.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) {
            return true
        }

        if (state == 1 && (guideController as StartupGuideController).currentRequest != null) {
            return true
        }

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        if (!nativeSplashOwner.isAdLoaded()) {
            val timestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
            val timeout = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            // The timeout is in seconds. With a timeout of 86400 and a timestamp T, the splash is
            // skipped until T+86400000.
            if (!TimeUtils.isUnset(timestamp) && TimeUtils.now() < timestamp + timeout * 1000L) {
                return true
            }
        }

        return false
    }

    /**
     * The display timestamp and the cleared pending flag are written first, so they change even
     * when neither ad is shown. That happens when no native ad is loaded and canUnlockForPeople is
     * true.
     */
    private fun showSplashAdOrInterstitial() {
        val settings = AdsSettings.INSTANCE
        settings.timestampPsiDisplay()
        splashAdPending = false
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        if (nativeSplashOwner.isAdLoaded()) {
            getNativeInterstitialController().openDialog(splashCallback)
        } else if (!YoModel.licenseManager.canUnlockForPeople) {
            obtainInterstitialController().showYoInterstitial(splashCallback)
            // The buy-unlimited timestamp is written only on this path; shouldSkipSplashAd reads
            // it.
            settings.timestampPsiBuyUnlimited()
        }
    }

    /**
     * Reads the count on the calling thread and applies it to the weather controller on the GL
     * thread.
     */
    private fun updateLimitedDays() {
        val value = YoModel.licenseManager.limitedDaysCount
        glThreadController.post {
            if (isDisposed()) return@post
            glModel.momentModel.weatherController.setLimitedDaysCount(value)
        }
    }

    /**
     * Discards the server digest of every stored location, then saves the collection once.
     */
    private fun discardAllDigests() {
        Logger.log("YoWindow.discardDigestsForAllLocations()...")
        val locationInfoMap = LocationInfoCollection.getMap()
        for ((_, locationInfo) in locationInfoMap) {
            val serverLocationInfo = locationInfo.serverInfo
            Logger.log("digest discarded: " + serverLocationInfo.id + ", " + serverLocationInfo.name)
            serverLocationInfo.discardDigest()
        }

        LocationInfoCollection.apply()
    }

    /**
     * Updates the limited-days count, then invalidates the main view on the GL thread unless the
     * window is disposed.
     */
    internal fun refreshMainView() {
        updateLimitedDays()
        glThreadController.post(object : Callback2 {
            override fun run() {
                if (isDisposed()) return
                androidGlView.mainView.invalidate()
            }
        })
    }

    /**
     * A timeout of -1 turns the check off, and an unset download time skips it. With a timeout of
     * 600000 and a download 900000 ms ago, 600000 < 900000, so the current weather reloads.
     */
    private fun refreshCurrentWeather() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeout == -1L) {
            return
        }

        val weather = this.glModel.location.weather.current
        val timeGmt = TimeUtils.now()
        if (TimeUtils.isUnset(weather.downloadGmt)) {
            return
        }

        if (timeout < timeGmt - weather.downloadGmt) {
            weather.loadWeather(false, 5 * 60 * 1000L, false)
        }
    }

    /**
     * The same rule as refreshCurrentWeather, measured from the forecast's long-term download time
     * instead.
     */
    private fun refreshForecastWeather() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) {
            return
        }

        val weather = this.glModel.location.weather.forecast
        val timeGmt = TimeUtils.now()
        if (TimeUtils.isUnset(weather.downloadLongtermGmt)) {
            return
        }

        if (timeout < timeGmt - weather.downloadLongtermGmt) {
            weather.loadWeather(false, 5 * 60 * 1000L, false)
        }
    }

    /**
     * Does nothing while a deadline set by handleIntent is pending; otherwise checks current
     * weather, then the forecast.
     */
    private fun refreshWeatherIfDue() {
        if (weatherCheckDeadline != -1L) {
            return
        }

        refreshCurrentWeather()
        refreshForecastWeather()
    }

    private fun onWindowReady() {
    }

    fun onLoadEnd() {
    }

    override fun onPauseContent() {
    }

    /**
     * Resuming runs the same deadline and weather check as a tick.
     */
    override fun onResume() {
        onTick()
    }

    override fun onAction() {
    }

    /** The window's content is loaded: its startup runs on the main thread. */
    override fun onPreloadCleanup() {
        // Posted to the Clock thread, where onLoadStart runs and then onLoadEnd. It is dropped if
        // the window is disposed first.
        Clock.get().post {
            if (isDisposed()) return@post
            onLoadStart()
            onLoadEnd()
        }
    }

    override fun onPreloadFinished() {
        // A missing UI atlas is logged and reported but does not stop startup. A landscape without
        // info throws, with its disposed and initialized state in the message.
        val shared = preloadTask as AndroidWindowPreloadTask
        if (shared.uiLoadTask.uiAtlas == null) {
            Logger.error("uiAtlas is null")
            ErrorReporter.report(IllegalStateException("uiAtlas is null"))
        }

        val landscape = shared.landscape
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed()}, landscape.isInitialized()=${landscape.isInitialized()}")
        }

        // Steps the root controller stepCount times before its listeners are attached.
        val rootController = androidGlView.mainView.rootController
        var i = 0
        val n = stepCount
        while (i < n) {
            rootController.step()
            i++
        }

        // The guide opens only when the fragment is a MainFragment; otherwise the request is
        // dropped.
        rootController.setOnOpenLandscapeGuide { landscapeViewId: String, showCards: Boolean ->
            if (fragment is MainFragment) {
                openLandscapeGuide(landscapeViewId, showCards)
            }
        }

        // Each alarm click posts OpenAlarmListAction to the Clock thread.
        rootController.onAlarmClick.add {
            Clock.get().post(OpenAlarmListAction(this)::invoke)
        }

        // On the GL thread, where each frame takes in the moment's changes: made on the main
        // thread, a change that came while a frame took them in was lost.
        glThreadController.post { if (!isDisposed()) applyMomentOverride(false) }

        onWindowReady()

        // Posted so requestHighAccuracy2 runs on the Clock thread after this call returns. It is
        // dropped if the window is disposed first.
        Clock.get().post {
            if (isDisposed()) return@post
            requestHighAccuracy2()
        }
    }

    /**
     * Shows the day and time of [momentOverride] instead of now: at the window's start, and for
     * each new intent; [live] (the intent's "live") first brings the moment back to now.
     */
    fun applyMomentOverride(live: Boolean) {
        // For example, a nonzero localDay with a localTime of 0 changes only the day. The time
        // keeps its current or live value, and moment.apply commits both fields at once.
        val moment = glModel.momentModel.moment
        if (live) moment.setLive()
        val override = momentOverride
        val dayOverride = override.localDay
        val timeOverride = override.localTime

        if (dayOverride != 0L) {
            moment.setLocalDay(dayOverride)
        }

        if (timeOverride != 0L) {
            moment.setLocalTime(timeOverride)
        }

        moment.apply()
    }

    /**
     * Before ready, only the base class disposes. After ready, controllers and listeners are
     * released, glModel and the GL view are torn down only while contentActive, and the sound
     * manager is reset only while nativeWindowOpen. The base class disposes last.
     */
    override fun onDispose() {
        if (AppWindow.logEnabled) {
            Logger.log("YoWindow.dispose(), this=${this}")
        }
        if (!ready) {
            super.onDispose()
        } else {
            if (contentActive) {
                glModel.dispose()
            }

            bannerController?.dispose()
            bannerController = null
            interstitialController?.dispose()
            interstitialController = null
            nativeInterstitialController?.dispose()
            nativeInterstitialController = null
            interstitialHelperRef?.dispose()
            interstitialHelperRef = null
            adsHelper?.stop()
            adsHelper = null
            hostHelperRef?.stop()
            hostHelperRef = null
            textureAtlas?.dispose()
            textureAtlas = null

            // Removing the listener here matches its add in onLoadStart, so a later license change
            // does not reach this window.
            YoModel.licenseManager.onChange.remove(licenseListener)
            guideController.dispose()

            if (contentActive) {
                androidGlView.destroy()
            }

            if (nativeWindowOpen) {
                soundManager.reset()
            }

            resetEventQueue()
            super.onDispose()
        }
    }

    private fun resetEventQueue() {
        // Posts BitmapLeakChecker to the Clock thread, so it runs after the disposal steps above.
        Clock.get().post(BitmapLeakChecker::invoke)
    }

    /**
     * The MainFragment cast comes before the cache check, so it throws for any other fragment even
     * when a controller is already cached. It creates the controller on first call and returns the
     * cached one after that.
     */
    fun getNativeInterstitialController(): NativeInterstitialController {
        val fragment = this.fragment as MainFragment
        val value = nativeInterstitialController
        if (value != null) return value
        val created = NativeInterstitialController(fragment)
        nativeInterstitialController = created
        return created
    }

    companion object {
        // Completion callback of the splash ad; nothing follows it.
        private fun noOp() {
        }
    }
}
