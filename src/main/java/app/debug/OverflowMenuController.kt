/*
 * Builds and shows the main screen's overflow popup. open() rebuilds the item list from build
 * flags, remote config, store, license and location state, measures the rows, and anchors a
 * PopupWindow at a top corner. Row taps go to onItemClicked, which dispatches on the row's kind
 * and then closes the popup; three header buttons go through onClick. attach() creates the debug
 * and surprise menus those handlers need and, on the GL thread, subscribes to moment-model changes
 * to keep isCloudy current; detach() removes the listeners. The popupWindow field is the single
 * open-state marker shared by open, closePopup and the configuration listener.
 */
package app.debug

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import app.bridge.Analytics
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import rs.lib.mp.thread.ThreadManager
import app.device.DeviceUtils
import app.host.startup.AppContext
import notification.SubscriptionState
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import core.AnalyticsCategory
import system.AppHolder
import core.Logger
import time.TimeUtils
import settings.AppSettings
import ui.PopupWindowUtils
import random.MathUtil
import mainscreen.ConfigurationChangedEvent
import billing.PermissionUtils
import i18n.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import ads.RewardedAdsController

/**
 * Implements SurpriseHost so the surprise menu reaches the activity, a player screen and the cloud
 * flag through this object.
 */
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener, SurpriseHost {
    private lateinit var debugMenuController: DebugMenu
    private lateinit var surpriseMenuController: SurpriseMenu
    /**
     * GL-thread controller set by attach() and cleared by detach(); a null or disposed value stops
     * cloud updates and posted video capture.
     */
    private var task: ThreadController? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Starts at 0, so the first configuration event always records the real orientation and closes
     * any open popup.
     */
    private var orientation = 0
    /**
     * True only while weatherListener is registered, so detach() removes it only after attach's
     * posted block actually added it.
     */
    private var weatherListening = false
    /**
     * Written on the main thread from the value runCloudUpdate computes.
     */
    var isCloudy: Boolean = false

    override val mainActivity: MainActivity
        get() = fragment.mainActivity

    /** The Amelie clouds are offered only while the sky is cloudy. */
    override val isAmelieEnabled: Boolean
        get() = isCloudy

    /**
     * Each read wraps the current app window in a new HostScreen.
     */
    override val playerHost: SurpriseHost.PlayerHost = object : SurpriseHost.PlayerHost {
        override val screen: HostScreen
            get() = HostScreen(fragment.appWindow)
    }
    /**
     * Adapter rows, rebuilt in place on each open; onItemClicked looks rows up by list position,
     * so order here is on-screen order.
     */
    private val items = ArrayList<ListItem>()

    private val configListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            val configurationChangeEvent = o as ConfigurationChangedEvent
            // Only a real orientation change closes the menu; other configuration changes leave it
            // open.
            if (orientation != configurationChangeEvent.configuration.orientation) {
                orientation = configurationChangeEvent.configuration.orientation
                if (popupWindow != null) {
                    closePopup()
                }
            }
        }
    }

    val activity: MainActivity get() = fragment.mainActivity
    private val itemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
        onItemClicked(parent, view, position, id)
    }
    private val weatherListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(o: DeltaEvent) {
            runCloudUpdate()
        }
    }

    /**
     * Registered at construction, not in attach(), so the configuration listener is live until
     * detach().
     */
    init {
        fragment.mainActivity.configurationEvent.add(configListener)
    }

    /**
     * Kinds are plain numbers matched in onItemClicked, and groupId 1 rows are ignored on click;
     * group 2 is used for the purchase row and for the notification row when it is not flagged as
     * not-an-ad.
     */
    private fun buildMenuItems() {
        // Read fresh here because the orientation field only changes on configuration events.
        val orientation = fragment.requireActivity().resources.configuration.orientation
        items.clear()
        if (BuildFlags.debugMenu || DebugOptions.isDebugMode) {
            items.add(ListItem(101, -1, "Test").apply { title = "\uD83D\uDE80" })
        }
        if (DebugOptions.isDebugMode || BuildFlags.debugMenu) {
            items.add(ListItem(102, -1, "Debug").apply { title = "\uD83C\uDF5E" })
        }
        if (BuildFlags.enableMediaCapture) {
            if (BuildFlags.storeShots) {
                items.add(ListItem(14, -1, Strings.translate("Store shots")))
            }
            if (BuildFlags.videoCapture) {
                items.add(ListItem(15, -1, Strings.translate("Video capture")))
            }
        }
        // The Locations row appears only in landscape and only with its feature flag.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppSettings.FeatureFlags.isLocationsMenuEnabled) {
                items.add(ListItem(21, R.drawable.ic_location_city_grey_24dp, Strings.translate("Locations")))
            }
        }
        if (YoModel.remoteConfig.getBoolean("show_landscape_menu_item")) {
            items.add(ListItem(17, R.drawable.ic_landscape_gray600_24dp, Strings.translate("Landscape")))
        }
        items.add(ListItem(20, R.drawable.ic_cloud_queue_grey_24dp, Strings.translate("Weather")))
        val info = fragment.locationInfo
        val isUsa = info?.isUsa == true
        // Radar defaults to USA locations, the remote flag enables it everywhere, and the Amazon
        // store disables it regardless; e.g. a USA location on Amazon gets no radar/map row.
        var isRadarEnabled = isUsa
        if (YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")) {
            isRadarEnabled = true
        }
        if (YoModel.store === Store.AMAZON) isRadarEnabled = false
        var icon = R.drawable.ic_map_grey600_24dp
        var label = Strings.translate("Map")
        // Icon and label are chosen separately from isRadarEnabled: a USA location or a country
        // accepted by LocationConstants gets "Radar", any other gets "Map".
        if (isUsa || LocationConstants.isRallelixRadarCountry(info?.countryId)) {
            icon = R.drawable.ic_radar_grey600_24dp
            label = Strings.translate("Radar")
        }
        if (isRadarEnabled) {
            items.add(ListItem(12, icon, label))
        }
        var settingsLabel = Strings.translate("Options")
        // When translation returns the key unchanged, the English label "Settings" replaces
        // "Options".
        if (settingsLabel == "Options") {
            settingsLabel = "Settings"
        }
        items.add(ListItem(1, R.drawable.ic_settings_vector_grey600_24dp, settingsLabel))
        items.add(ListItem.createSeparator())
        items.add(ListItem(2, R.drawable.ic_share_grey600_24dp, Strings.translate("Share")))
        if (YoModel.store !== Store.AMAZON) {
            val wallpaperManager = WallpaperManager.getInstance(fragment.activity)
            val liveWallpaperComponent = ComponentName(activity.packageName, "yo.wallpaper.Wallpaper")
            // Tries the live-wallpaper picker for this app's wallpaper component first, then the
            // generic chooser; from API 30 the row is assumed available, though the manager checks
            // below can still remove it.
            var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, liveWallpaperComponent)
            var hasWallpaperService = DeviceUtils.canResolveIntent(fragment.requireActivity(), intent)
            if (!hasWallpaperService) {
                intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                hasWallpaperService = DeviceUtils.canResolveIntent(fragment.requireActivity(), intent)
            }
            if (Build.VERSION.SDK_INT >= 30) {
                hasWallpaperService = true
            }
            // Any exception from these manager queries hides the row instead of breaking the menu
            // build.
            try {
                if (Build.VERSION.SDK_INT >= 24) {
                    if (!wallpaperManager.isSetWallpaperAllowed) {
                        hasWallpaperService = false
                    }
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!wallpaperManager.isWallpaperSupported) {
                        hasWallpaperService = false
                    }
                }
            } catch (e: Exception) {
                hasWallpaperService = false
            }
            if (hasWallpaperService) {
                items.add(ListItem(5, R.drawable.ic_now_wallpaper_grey600_24dp, Strings.translate("Set As Wallpaper")))
            }
        }
        // Rate row needs store linking allowed and either a pending rating request or a rate click
        // that has not yet expired.
        if (!YoModel.avoidStoreLinking && run {
                val generalOptions = GeneralOptions
                generalOptions.isRateRequired() || !generalOptions.isRateClickedExpired()
            }
        ) {
            items.add(ListItem(10, R.drawable.ic_heart_outline_grey600_24dp, Strings.translate("Rate YoWindow")))
        }

        items.add(ListItem(11, R.drawable.ic_ambulance, Strings.translate("Problem?")))

        val licenseManager = YoModel.licenseManager
        // Purchase offer only for free, non-trial users who cannot unlock otherwise, and never in
        // store-shot or video-capture builds.
        if (licenseManager.isFree && !licenseManager.isTrial && !YoModel.licenseManager.canUnlockForPeople && !BuildFlags.storeShots && !BuildFlags.videoCapture) {
            val actionLabels = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            // One of four labels is picked at random per build; the untranslated key goes into tag
            // for the click analytics.
            val actionLabel = actionLabels[MathUtil.randomIndex(actionLabels)]
            val title = Strings.translate(actionLabel)
            val item = ListItem(18, 2, R.drawable.ic_yowindow_circle_icon, title)
            item.tag = actionLabel
            val discountPercent = YoModel.remoteConfig.getDiscountPercent()
            // In sale mode, for users who have not tried the introductory subscription, the title
            // becomes e.g. "Sale! 30% off" for a discount of 30, and the row's other display
            // fields are overridden.
            if (YoModel.licenseManager.isSaleMode &&
                    !SubscriptionState.hasUserTriedIntroductorySubscription) {
                item.title = Strings.format("Sale! {0}% off", discountPercent.toString())
                item.endMillis = 0xFF2FA900L
                item.startMillis = 0xFFFFFFFFL
                item.enabled = true
            }
            items.add(item)
        }

        val notificationText = YoModel.remoteConfig.getString("overflow_notification_text")
        // Needs non-empty remote text; with the not-ad flag the row shows to everyone in group 0,
        // otherwise only to free users in group 2.
        if ("" != notificationText && null != notificationText) {
            val mix = YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            if (mix || licenseManager.isFree) {
                val group = if (mix) 0 else 2
                items.add(ListItem(16, group, R.drawable.ic_yowindow_24, Strings.translate(notificationText)))
            }
        }
    }

    private fun closePopup() {
        // Dismissing calls back here through the dismiss listener; only the first call closes.
        val popup = popupWindow ?: return
        // Nulling first is what makes the reentrant call return; swapping these two lines would
        // notify the fragment twice.
        popupWindow = null
        popup.dismiss()
        fragment.onOverflowMenuClosed()
    }

    /**
     * Resolves the current location to a city id, strips it to a bare id, and maps three specific
     * ids to fixed chat URLs; any other or unresolvable location gives null.
     */
    private fun getChatUrl(): String? {
        val zoomInfo = fragment.appWindow.glModel.location
        val resolvedId = zoomInfo.resolvedId
        val localId = AppContext.getInstance().model.locationManager.resolveCityIdOrNull(resolvedId)
        val geonameId = LocationId.stripGnOrNull(localId)
        if ("498817" == geonameId) return "https://chat.example/join/chat-one"
        if ("524901" == geonameId) return "https://chat.example/join/chat-two"
        if ("703448" == geonameId) return "https://chat.example/join/chat-three"

        return null
    }

    /**
     * Radar is checked in its own if, then one else-if chain handles the rest; the popup closes at
     * the end on every path except separators and the direct store-rating path, which return
     * early.
     */
    private fun onItemClicked(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val item = items[position]
        val groupId = item.groupId
        // separator rows are not clickable
        if (groupId == 1) {
            return
        }
        val kind: Int = item.kind
        val appDelegate = fragment.appWindow
        // radar / map
        if (kind == 12) {
            Analytics.logEvent("radar_menu_action", null)
            fragment.showRadar()
        }
        if (kind == 11) {
            fragment.openHelp()
        } else if (kind == 2) {
            shareApp()
        } else if (kind == 4) {
            updateWeather()
        } else if (kind == 10) {
            val data: MutableMap<String, Any?> = HashMap()
            data.put("name", "menu_rate")
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)
            GeneralOptions.rateClickedGmt = TimeUtils.gmtNow()
            // Without the remote flag the store rating page opens directly; with it, the in-app
            // rate dialog is shown and the popup then closes.
            if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                fragment.openStoreRating()
                return
            }
            fragment.fiveStarDialogController.showRateDialog()
        } else if (kind == 1) {
            fragment.openOptionsActivityMenu()
        } else if (kind == 5) {
            val data: MutableMap<String, Any?> = HashMap()
            data.put("name", "menu_open_wallpaper")
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)
            fragment.openLiveWallpaper()
        } else if (kind == 20) {
            fragment.openWeatherSettings()
        } else if (kind == 14) {
            val shotManager = appDelegate.storeShotController
            shotManager.start()
        } else if (kind == 15) {
            // Posted to the GL thread; if detach() already cleared task, capture never starts.
            task?.post {
                val shotManager = appDelegate.videoCaptureController
                shotManager.start()
            }
        } else if (kind == 22) {
            openChat()
        } else if (kind == 21) {
            fragment.openLocationSearch()
        } else if (kind == 17) {
            val data: MutableMap<String, Any?> = HashMap()
            data.put("name", "menu_open_landscape")
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)
            Analytics.logEvent("landscape_menu_action", null)
            fragment.landscapeOrganizerController.openLandscapeOrganizer()
        } else if (kind == 101) {
            val testController = fragment.testController
            testController.runTests()
        } else if (kind == 102) {
            debugMenuController.show()
        } else if (kind == 16) {
            val url = YoModel.remoteConfig.getString("overflow_notification_url")
            // A URL with no handling activity shows a translated error toast instead of throwing.
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, Strings.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (kind == 18) {
            // Sale mode opens the sale screen; otherwise the click is logged with the chosen label
            // key and the purchase screen opens.
            if (YoModel.licenseManager.isSaleMode) {
                PermissionUtils.openSale(fragment.requireActivity(), false)
            } else {
                val data: MutableMap<String, Any?> = HashMap()
                data.put("label", item.tag ?: "")
                Analytics.logEvent("menu_buy_unlimited_click", data)
                val activity = fragment.requireActivity()

                PermissionUtils.openPurchase(activity, 0, 22)
            }
        }
        closePopup()
    }

    private fun shareApp() {
        val data: MutableMap<String, Any?> = HashMap()
        data.put("name", "menu_share")
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)
        fragment.showShareMenu()
    }

    private fun updateWeather() {
        Logger.debug("OverflowMenuController.onUpdateWeather()")
        val data: MutableMap<String, Any?> = HashMap()
        data.put("name", "menu_update_weather")
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)
        fragment.appWindow.loadWeather()
    }

    private fun onPopupDismissed() {
        closePopup()
    }

    /**
     * A missing URL is reported as a debug error and nothing is opened.
     */
    private fun openChat() {
        val url = getChatUrl()
        if (null == url) {
            ErrorReporter.Debug.report(IllegalStateException("chat url is null"))
            return
        }
        AppSettings.FeatureFlags.openUrl(url)
    }

    /**
     * Publishes isCloudy on the main thread; partlyCloudy, fair and mostlyCloudy count as cloudy,
     * and any other value, including null, does not.
     */
    private fun runCloudUpdate() {
        val task = task ?: return
        if (task.isDisposed) return
        val value = fragment.appWindow.glModel.momentModel.weather.sky.clouds.value
        val cloudy = ("partlyCloudy" == value) || ("fair" == value) || ("mostlyCloudy" == value)
        ThreadManager.mainThread().post { isCloudy = cloudy }
    }

    /**
     * Must run before any debug or surprise action, since it creates those menus; the listener is
     * added on the GL thread after an initial cloud read there.
     */
    fun attach() {
        val delegate = fragment.appWindow
        debugMenuController = DebugMenu(delegate)
        surpriseMenuController = SurpriseMenu(this@OverflowMenuController)
        val task = delegate.glThreadController
        this.task = task
        task.post {
            // If detach() ran or the task was cancelled before this block runs, no listener is added.
            if (this.task !== task || task.isDisposed) return@post
            runCloudUpdate()
            weatherListening = true
            delegate.glModel.momentModel.onChange.add(weatherListener)
        }
    }

    /**
     * Nulling task makes a still-pending attach block see a mismatch and skip adding the listener.
     */
    fun detach() {
        fragment.mainActivity.configurationEvent.remove(configListener)
        if (weatherListening) {
            weatherListening = false
            val delegate = fragment.appWindow
            delegate.glModel.momentModel.onChange.remove(weatherListener)
        }
        task = null
    }

    /**
     * Each header button closes the popup before acting.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.refresh) {
            closePopup()
            updateWeather()
        } else if (viewId == R.id.alarm) {
            closePopup()

            openAlarm()
        } else if (viewId == R.id.surprise) {
            closePopup()

            surpriseMenuController.updateMenu()
        }
    }

    fun openAlarm() {
        Logger.debug("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.open(this.activity)
    }

    fun open() {
        Logger.debug("OverflowMenuController.open()")

        buildMenuItems()

        if (popupWindow != null) {
            Logger.warn("Popup menu is already open")
            return
        }

        AppHolder.get().checkThread()
        val inflater = fragment.layoutInflater
        val view = inflater.inflate(R.layout.overflow_menu_layout, null)
        view.findViewById<View>(R.id.refresh).setOnClickListener(this)
        view.findViewById<View>(R.id.alarm).setOnClickListener(this)
        view.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val listView = view.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, items)
        listView.setAdapter(adapter)
        listView.onItemClickListener = itemClickListener
        // List width is the widest measured row plus 5%; e.g. a widest row of 400 px gives 420.
        val width = measureMaxWidth(fragment.requireActivity(), adapter)

        listView.layoutParams.width = (width * 1.05f).toInt()

        val theWindow = PopupWindow(fragment.activity)
        theWindow.contentView = view
        // These fixed sizes are overridden by the wrap-content layout mode set below.
        theWindow.width = 500
        theWindow.height = 500
        theWindow.isFocusable = true
        theWindow.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        theWindow.isOutsideTouchable = true
        PopupWindowUtils.setCornerRadius(theWindow, 8f)
        theWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Any dismissal, including an outside touch, runs closePopup, which clears popupWindow and
        // notifies the fragment.
        theWindow.setOnDismissListener { this.onPopupDismissed() }
        val anchor = fragment.requireActivity().findViewById<View>(R.id.main_content)

        // A 4 dp margin scaled by the stage's dpi factor; e.g. a scale of 2.5 gives 10 px.
        val margin = (4 * fragment.appWindow.glView.renderer.stage.uiManager.dpiScale).toInt()
        theWindow.animationStyle = R.style.PopupAnimation
        try {
            // The menu sits at the top corner on the reading-end side: left in RTL, right
            // otherwise. A failure is only logged, and popupWindow stays unset.
            theWindow.showAtLocation(anchor, Gravity.TOP or (if (Strings.isRtl) Gravity.LEFT else Gravity.RIGHT), margin, margin)
            popupWindow = theWindow
        } catch (e: Exception) {
            Logger.error(e)
        }
        // Called whether or not showing the popup succeeded.
        RewardedAdsController.showAdIfFree()
    }

    companion object {

        /**
         * Reuses one row view across positions as the convert view and measures each unconstrained
         * (spec 0); an empty adapter gives 0.
         */
        fun measureMaxWidth(activity: Context, adapter: Adapter): Int {
            var result = 0
            val frameLayout = FrameLayout(activity)
            var view: View? = null
            val n = adapter.count
            for (i in 0 until n) {
                view = adapter.getView(i, view, frameLayout)
                view.measure(0, 0)
                val w = view.measuredWidth
                if (w > result) result = w
            }
            return result
        }
    }
}
