/*
 * GeneralOptions is a single app-wide options node named "general". It holds tutorial and
 * onboarding flags, rate and sale timestamps, radar trial state and photo-landscape display
 * choices. Properties backed by observable delegates call invalidate() on every assignment.
 * doReadJson loads each value from a JsonObject, falling back to a default when a key is absent,
 * and doWriteJson writes them back under the same keys. Per-offer launch counters and seen feature
 * ids are flattened into keys with a suffix or prefix on write and recovered on read by scanning
 * every key. Weather provider ids are stored here but are owned by WeatherManager. Nested nodes
 * registered in init store their own sub-keys.
 */
package yo.lib.mp.model.options

import config.FeatureFlags
import app.gpu.GpuInfo
import core.Clock
import time.TimeUtils
import rs.lib.mp.json.JsonUtils
import json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.properties.Delegates.observable
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager

object GeneralOptions : OptionsNode("general") {
    /**
     * Each ReminderGuide is a separate child node under its own name, with its own show flag,
     * countdown and timestamp. It is attached to this node through addChild in init.
     */
    val backgroundLocationDisabledGuide = ReminderGuide("backgroundLocationDisabledGuide")
    val alarmNotificationDisabledGuide = ReminderGuide("alarmNotificationDisabledGuide")
    val authoredLandscapesAndroidQMigrationGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")
    val paymentIsBackSoonRuGuide = ReminderGuide("paymentIsBackSoonRu")

    /**
     * Delegates.observable runs its callback on every set, even when the new value equals the old
     * one, so each assignment in doReadJson also calls invalidate().
     */
    var isTutorialComplete by observable(false) { _, _, _ -> invalidate() }

    var isTutorialInspectorComplete by observable(false) { _, _, _ -> invalidate() }

    var isTutorialSwipeDownComplete by observable(false) { _, _, _ -> invalidate() }

    var isTutorialSwipeDownCancelled by observable(false) { _, _, _ -> invalidate() }

    var wasHudSwipedDown by observable(false) { _, _, _ -> invalidate() }

    var wasHudSwipedUp by observable(false) { _, _, _ -> invalidate() }

    var isNotificationPermissionRequested by observable(false) { _, _, _ -> invalidate() }

    /**
     * Whether at least one photo landscape was made by the user.
     */
    var wasPhotoLandscapeMade by observable(false) { _, _, _ -> invalidate() }

    @JvmStatic
    var wasAnyLandscapeSelected by observable(false) { _, _, _ -> invalidate() }

    @JvmStatic
    var wasLandscapeButtonTapped by observable(false) { _, _, _ -> invalidate() }

    /**
     * Kept as a long in memory, but persisted as a string through TimeUtils.formatTime and parsed
     * back with TimeUtils.parseTime.
     */
    var landscapeButtonTapTimestamp by observable(0L) { _, _, _ -> invalidate() }

    const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true
    var toShowExternalStorageAlert by observable(true) { _, _, _ -> invalidate() }

    const val TO_ANIMATE_PHOTO_LANDSCAPES = true
    var toAnimatePhotoLandscapes by observable(true) { _, _, _ -> invalidate() }

    /**
     * Null means the user never chose, so the toShowWaterInPhotoLandscapes getter falls back to
     * the auto value below.
     */
    private var userToShowWaterInPhotoLandscapes: Boolean? = null
    /**
     * This value is not persisted and does not call invalidate(). It is set in init and may later
     * be replaced on the main thread by glAutoDetectShowWaterOnPhotoLandscapes.
     */
    var toShowWaterInPhotoLandscapesAuto: Boolean = true

    var gmtCorrectionMinutes by observable(0) { _, _, _ -> invalidate() }

    const val IS_IMMERSIVE_MODE = false

    /**
     * This is a plain field. It is neither read nor written by the JSON methods, and changing it
     * does not invalidate the node.
     */
    var isStatusBarVisible: Boolean = true

    var rateClickedGmt by observable(0L) { _, _, _ -> invalidate() }

    /**
     * Persisted under the key "installVersionCode" as a string. installVersionCode converts it to
     * an Int.
     */
    var installVersion: String? by observable(null) { _, _, _ -> invalidate() }

    var radarLastUseTimestamp by observable(0L) { _, _, _ -> invalidate() }

    const val RADAR_TRIAL_DAYS_LEFT = 5
    /**
     * The same constant serves as the initial value and as the read fallback, so a missing key
     * restores a full trial of 5.
     */
    var radarTrialDaysLeft by observable(RADAR_TRIAL_DAYS_LEFT) { _, _, _ -> invalidate() }

    var werePhotoLandscapesUpgradedForYoWindow_2_4 by observable(false) { _, _, _ -> invalidate() }

    var wereRegionsUpgradedForYoWindow_2_7 by observable(false) { _, _, _ -> invalidate() }

    @JvmStatic
    var seenLandscapeButtonMoved_2_35 by observable(false) { _, _, _ -> invalidate() }

    const val TO_SHOW_EXIT_CONFIRMATION = true
    var toShowExitConfirmation by observable(true) { _, _, _ -> invalidate() }

    var toSkipPostSplashInterstitial by observable(false) { _, _, _ -> invalidate() }

    var lastTemperatureLeapCheckGmt by observable(0L) { _, _, _ -> invalidate() }

    var lastRainCheckGmt by observable(0L) { _, _, _ -> invalidate() }

    var storageYoWindowFolder: String? by observable(null) { _, _, _ -> invalidate() }

    var lastSaleDate by observable(0L) { _, _, _ -> invalidate() }

    var rateSeenGmt by observable(0L) { _, _, _ -> invalidate() }

    var wasRandomLandscapeOfferSeen by observable(false) { _, _, _ -> invalidate() }

    var wasOpenAnyLandscapeSeen by observable(false) { _, _, _ -> invalidate() }

    /**
     * Each id becomes a JSON key with "ProviderId" appended, e.g. "forecast" becomes
     * "forecastProviderId".
     */
    private val WEATHER_REQUEST_IDS = listOf("current", "forecast")

    const val ID_PHOTO_LANDSCAPE = "photoLandscape"
    const val ID_SALE = "sale"
    const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"
    val seenLandscapes = SeenLandscapes
    val parallax = Parallax
    val haveFun = Fun
    val appUpdate = AppUpdate

    /**
     * Auto water display is on everywhere except on mobile with an SDK below 21. For example,
     * mobile with SDK 19 gives false, while desktop gives true whatever its SDK.
     */
    init {
        val d = FeatureFlags
        toShowWaterInPhotoLandscapesAuto = !d.isMobile || d.sdkVersion >= 21
        addChild(seenLandscapes)
        addChild(parallax)
        addChild(haveFun)
        addChild(appUpdate)
        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(paymentIsBackSoonRuGuide)
    }

    /**
     * Per-offer counters: launchCount holds the next offer launch count and launchDelta holds the
     * step. Both start at 0 for an id never seen.
     */
    class OfferInfo {
        var launchCount: Long = 0
        var launchDelta: Long = 0
    }

    /**
     * Entries are created lazily by requestOfferInfo, so only setters and doReadJson add ids. The
     * getters below return 0 without inserting.
     */
    private val offerMap = mutableMapOf<String, OfferInfo>()

    private val seenFeatureIds = mutableSetOf<String>()

    /**
     * Strips a trailing postfix to get the id. For example, "saleOfferLaunchDelta" with
     * "OfferLaunchDelta" gives "sale". A key equal to the postfix yields an empty id, and a
     * non-matching key yields null.
     */
    private fun findIdForPostfix(key: String, postfix: String): String? =
        if (key.endsWith(postfix)) key.substring(0, key.length - postfix.length) else null

    /**
     * Strips a leading prefix. For example, "featureSeen_radar" with "featureSeen_" gives "radar".
     */
    private fun findIdForPrefix(key: String, prefix: String): String? =
        if (key.startsWith(prefix)) key.substring(prefix.length) else null

    /**
     * Default delta used by resetNextOfferLaunch: 10 for the photo-landscape offer and 2 for any
     * other id, such as ID_SALE.
     */
    private fun getDefaultOfferLaunchCount(id: String): Long = when (id) {
        ID_PHOTO_LANDSCAPE -> 10
        else -> 2
    }

    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long = offerMap[id]?.launchCount ?: 0

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long = offerMap[id]?.launchDelta ?: 0

    /**
     * Starts from true. Android requires SDK 24 or higher. When the longer screen side is at least
     * 1400, a found GPU spec with gps below 3 forces false, and no spec leaves the result
     * unchanged. For example, Android SDK 26 at 1080x1920 with gps 2 gives false.
     */
    private fun glIsSupportingHighGraphics(): Boolean {
        val d = FeatureFlags
        var result = true
        if (d.platform == "android") {
            result = d.sdkVersion >= 24
        }
        if (d.screenHeight.coerceAtLeast(d.screenWidth) >= 1400) {
            val spec = GpuInfo.findCurrentSpec()
            spec?.let {
                if (it.gps < 3) result = false
            }
        }
        return result
    }


    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        // Idempotent: a repeated id returns early, so invalidate() runs only when the set actually
        // grows.
        if (seenFeatureIds.contains(featureId)) return
        seenFeatureIds.add(featureId)
        invalidate()
    }

    private fun requestOfferInfo(id: String): OfferInfo = offerMap.getOrPut(id) { OfferInfo() }

    /**
     * For example, "sale" ends with delta 2 and count 0. Each setter invalidates, so this calls
     * invalidate() twice.
     */
    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        setOfferLaunchDelta(id, getDefaultOfferLaunchCount(id))
        setNextOfferLaunchCount(id, 0)
    }

    @JvmStatic
    fun setNextOfferLaunchCount(id: String, value: Long) {
        requestOfferInfo(id).launchCount = value
        invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        requestOfferInfo(id).launchDelta = value
        invalidate()
    }

    @JvmStatic
    fun wasFeatureSeen(featureId: String): Boolean = seenFeatureIds.contains(featureId)

    /**
     * Every property is reassigned even when its key is missing, so absent keys reset values to
     * their defaults rather than keeping the current ones.
     */
    override fun doReadJson(json: JsonObject?) {
        val m = JsonUtils
        isTutorialComplete = m.getBoolean(json, "tutorialComplete", false)
        isTutorialInspectorComplete = m.getBoolean(json, "tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = m.getBoolean(json, "tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = m.getBoolean(json, "tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = m.getBoolean(json, "wasHudSwipedDown", false)
        wasHudSwipedUp = m.getBoolean(json, "wasHudSwipedUp", false)
        isNotificationPermissionRequested =
            m.getBoolean(json, "isNotificationPermissionRequested", false)
        wasPhotoLandscapeMade = m.getBoolean(json, "photoLandscapeMade", false)
        wasAnyLandscapeSelected = m.getBoolean(json, "landscapeWasSelected", false)
        wasLandscapeButtonTapped = m.getBoolean(json, "landscapeButtonTapped", false)
        landscapeButtonTapTimestamp = TimeUtils.parseTime(m.getString(json, "landscapeButtonTapTimestamp"))
        toShowExternalStorageAlert = m.getBoolean(json, "showExternalStorageAlert", true)
        toAnimatePhotoLandscapes = m.getBoolean(json, "animatePhotoLandscapes", true)
        userToShowWaterInPhotoLandscapes = m.getNullableBoolean(json, "showWaterInPhotoLandscapes")
        gmtCorrectionMinutes = m.getInt(json, "gmtCorrectionMinutes", 0)
        // The immersive flag lives in YoModel.settings, not in this node. It is copied only when
        // the key exists, so a missing key leaves the stored setting untouched. doWriteJson never
        // writes it back.
        if (m.hasKey(json, "immersiveMode")) {
            isImmersiveMode = m.getBoolean(json, "immersiveMode", IS_IMMERSIVE_MODE)
        }
        rateClickedGmt = TimeUtils.parseTime(m.getString(json, "rateClickedGmt"))
        installVersion = m.getString(json, "installVersionCode")
        radarLastUseTimestamp = TimeUtils.parseTime(m.getString(json, "radarLastUseTimestamp"))
        radarTrialDaysLeft = m.getInt(json, "radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 =
            m.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 =
            m.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        seenLandscapeButtonMoved_2_35 = m.getBoolean(json, "wasLandscapeButtonMoved_2_35", false)
        toShowExitConfirmation = m.getBoolean(json, "showExitConfirmation", true)
        toSkipPostSplashInterstitial = m.getBoolean(json, "skipPsi", false)
        lastTemperatureLeapCheckGmt = m.getLong(json, "lastTemperatureLeapCheckGmt", 0L)
        lastRainCheckGmt = m.getLong(json, "last_rain_check_gmt", 0L)
        storageYoWindowFolder = m.getString(json, "storageYoWindowFolder")
        lastSaleDate = TimeUtils.parseTime(m.getString(json, "lastSaleDate"))
        rateSeenGmt = TimeUtils.parseTime(m.getString(json, "rateSeenGmt"))
        wasRandomLandscapeOfferSeen = m.getBoolean(json, "randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = m.getBoolean(json, "openAnyLandscapeSeen", false)
        // The weather providers chosen on this client (MoveWeatherProvidersTask moved an older
        // version's here), e.g. "currentProviderId".
        for (requestId in WEATHER_REQUEST_IDS) WeatherManager.setProviderId(requestId, m.getString(json, requestId + "ProviderId"))
        // A key can match a suffix pattern or the feature prefix. Matching values are cast with as
        // JsonPrimitive, so an object or array under such a key throws ClassCastException. Results
        // are added to offerMap and seenFeatureIds without clearing them first.
        if (json != null) for ((key, value) in json.entries) {
            var id = findIdForPostfix(key, "OfferLaunchCount")
            if (id != null) requestOfferInfo(id).launchCount = JsonHelper.asLong(value as JsonPrimitive)

            id = findIdForPostfix(key, "OfferLaunchDelta")
            if (id != null) requestOfferInfo(id).launchDelta = JsonHelper.asLong(value as JsonPrimitive)

            id = findIdForPrefix(key, "featureSeen_")
            if (id != null) seenFeatureIds.add(id)
        }
    }

    /**
     * Uses the same keys as doReadJson, so a write followed by a read restores the state. The
     * immersive flag is excluded because it is stored in YoModel.settings.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val m = JsonUtils
        m.putBoolean(parent, "tutorialComplete", isTutorialComplete, false)
        m.putBoolean(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
        m.putBoolean(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
        m.putBoolean(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
        m.putBoolean(parent, "wasHudSwipedDown", wasHudSwipedDown, false)
        m.putBoolean(parent, "wasHudSwipedUp", wasHudSwipedUp, false)
        m.putBoolean(
            parent,
            "isNotificationPermissionRequested",
            isNotificationPermissionRequested,
            false
        )
        m.putBoolean(parent, "photoLandscapeMade", wasPhotoLandscapeMade, false)
        m.putBoolean(parent, "landscapeWasSelected", wasAnyLandscapeSelected, false)
        m.putBoolean(parent, "landscapeButtonTapped", wasLandscapeButtonTapped, false)
        m.putString(parent, "landscapeButtonTapTimestamp", TimeUtils.formatTime(landscapeButtonTapTimestamp))
        m.putBoolean(parent, "showExternalStorageAlert", toShowExternalStorageAlert, true)
        m.putBoolean(parent, "animatePhotoLandscapes", toAnimatePhotoLandscapes, true)
        m.putNullableBoolean(parent, "showWaterInPhotoLandscapes", userToShowWaterInPhotoLandscapes)
        m.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        m.putString(parent, "rateClickedGmt", TimeUtils.formatTime(rateClickedGmt))
        m.putString(parent, "installVersionCode", installVersion)
        m.putString(parent, "radarLastUseTimestamp", TimeUtils.formatTime(radarLastUseTimestamp))
        m.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
        m.putNullableBoolean(
            parent,
            "werePhotoLandscapesUpgradedForYoWindow_2_4",
            werePhotoLandscapesUpgradedForYoWindow_2_4
        )
        m.putNullableBoolean(
            parent,
            "wereRegionsUpgradedForYoWindow_2_7",
            wereRegionsUpgradedForYoWindow_2_7
        )
        m.putNullableBoolean(parent, "wasLandscapeButtonMoved_2_35", seenLandscapeButtonMoved_2_35)
        m.putNullableBoolean(parent, "showExitConfirmation", toShowExitConfirmation)
        m.putNullableBoolean(parent, "skipPsi", toSkipPostSplashInterstitial)
        m.putLong(parent, "lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
        m.putLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
        m.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        m.putString(parent, "lastSaleDate", TimeUtils.formatTime(lastSaleDate))
        m.putString(parent, "rateSeenGmt", TimeUtils.formatTime(rateSeenGmt))
        m.putNullableBoolean(parent, "randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
        m.putNullableBoolean(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // Flattens each offer into two keys that the suffix scan in doReadJson splits again. For
        // example, id "sale" writes "saleOfferLaunchCount" and "saleOfferLaunchDelta".
        for ((key, value) in offerMap) {
            m.putLong(parent, "${key}OfferLaunchCount", value.launchCount)
            m.putLong(parent, "${key}OfferLaunchDelta", value.launchDelta)
        }
        // Each seen feature is written as "featureSeen_<id>" set to true. On read, only the key
        // prefix is checked, so the stored value itself is ignored.
        for (value in seenFeatureIds) m.putNullableBoolean(parent, "featureSeen_$value", true)
        for (requestId in WEATHER_REQUEST_IDS) m.putString(parent, requestId + "ProviderId", WeatherManager.getProviderId(requestId))
    }

    /**
     * True only when all four flags are set. The swipe-down completed and cancelled flags do not
     * take part.
     */
    val areTutorialsComplete: Boolean
        get() = isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp

    /**
     * Returns -1 when no install version is stored. A non-numeric string makes toInt() throw
     * NumberFormatException.
     */
    val installVersionCode: Int
        get() = installVersion?.toInt() ?: -1

    /**
     * The value is read from and written to YoModel.settings with default false. The setter still
     * invalidates this node even though the value is stored elsewhere.
     */
    var isImmersiveMode: Boolean
        get() = YoModel.settings.getBoolean("immersiveMode", IS_IMMERSIVE_MODE)
        set(value) {
            YoModel.settings.setBoolean("immersiveMode", value)
            invalidate()
        }

    /**
     * Runs only on mobile with auto-detect enabled. The graphics check runs on the calling thread,
     * and only the assignment is posted to the main thread. The new auto value causes no
     * invalidate and is still overridden by any stored user choice.
     */
    fun glAutoDetectShowWaterOnPhotoLandscapes() {
        val d = FeatureFlags
        if (d.isMobile && d.isAutoDetectEnabled) {
            val isSupportingHighGraphics = glIsSupportingHighGraphics()
            Clock.mainThread().post {
                toShowWaterInPhotoLandscapesAuto = isSupportingHighGraphics
            }
        }
    }

    /**
     * An unset click never expires. Otherwise the click expires once more than 86,400,000 ms have
     * passed, e.g. a click 25 hours ago returns true and one 23 hours ago returns false.
     */
    fun isRateClickedExpired(): Boolean {
        val time = rateClickedGmt
        if (TimeUtils.isUnset(time)) return false
        // one day
        return TimeUtils.now() - time > 86400000L
    }

    /**
     * Prefers rateSeenGmt and falls back to rateClickedGmt. With both unset, rating is required.
     * Otherwise it is required 31,536,000,000 ms after that time, e.g. seen 400 days ago gives
     * true, seen 100 days ago gives false.
     */
    fun isRateRequired(): Boolean {
        var time = rateSeenGmt
        if (TimeUtils.isUnset(time)) time = rateClickedGmt
        if (TimeUtils.isUnset(time)) return true
        // 365 days
        return time + 31536000000L < TimeUtils.now()
    }

    fun landscapeButtonTapped() {
        // The timestamp updates on every tap, while the flag below is set only on the first tap.
        landscapeButtonTapTimestamp = TimeUtils.now()
        if (wasLandscapeButtonTapped) {
            return
        }
        wasLandscapeButtonTapped = true
    }

    /**
     * The getter returns the user's choice when set, otherwise the auto value.
     */
    var toShowWaterInPhotoLandscapes: Boolean
        get() = userToShowWaterInPhotoLandscapes ?: toShowWaterInPhotoLandscapesAuto
        set(value) {
            // Compares against the effective value, so setting the current auto value stores
            // nothing and the option keeps following auto. For example, with auto true and no user
            // choice, set(true) changes nothing, while set(false) stores false.
            if (toShowWaterInPhotoLandscapes != value) {
                userToShowWaterInPhotoLandscapes = value
                invalidate()
            }
        }

    val toShowUnlimitedVsFreeAlert: Boolean
        get() = true

    /**
     * Stored under the key "enabled" inside the "parallax" node, with true as both the initial
     * value and the read default.
     */
    object Parallax : OptionsNode("parallax") {
        var isEnabled by observable(IS_ENABLED) { _, _, _ -> invalidate() }

        const val IS_ENABLED = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    /**
     * Same layout as Parallax, stored under the "fun" node name.
     */
    object Fun : OptionsNode("fun") {
        var isEnabled by observable(IS_ENABLED) { _, _, _ -> invalidate() }

        const val IS_ENABLED = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    /**
     * Holds a single long, lastOfferVersionCode, which defaults to 0 when absent.
     */
    object AppUpdate : OptionsNode("appUpdate") {
        var lastOfferVersionCode by observable(0L) { _, _, _ -> invalidate() }

        override fun doReadJson(json: JsonObject?) {
            lastOfferVersionCode = JsonUtils.getLong(json, "lastOfferVersionCode", 0L)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
        }
    }

    /**
     * Unlike the nested objects, this is a class, so each guide name gets its own instance and
     * state. A missing timestamp string is handed to TimeUtils.parseTime as is.
     */
    class ReminderGuide(name: String) : OptionsNode(name) {
        var toShow by observable(TO_SHOW) { _, _, _ -> invalidate() }
        var timestamp by observable(0L) { _, _, _ -> invalidate() }
        var countdown by observable(COUNTDOWN) { _, _, _ -> invalidate() }

        override fun doReadJson(json: JsonObject?) {
            toShow = JsonUtils.getBoolean(json, PROPERTY_SHOW, TO_SHOW)
            countdown = JsonUtils.getInt(json, PROPERTY_COUNTDOWN, COUNTDOWN)
            timestamp = TimeUtils.parseTime(JsonUtils.getString(json, PROPERTY_TIMESTAMP))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, PROPERTY_SHOW, toShow, TO_SHOW)
            JsonUtils.putInt(parent, PROPERTY_COUNTDOWN, countdown, COUNTDOWN)
            JsonUtils.putString(parent, PROPERTY_TIMESTAMP, TimeUtils.formatTime(timestamp))
        }

        companion object {
            const val TO_SHOW: Boolean = true
            const val COUNTDOWN: Int = 0
            private const val PROPERTY_SHOW: String = "show"
            private const val PROPERTY_COUNTDOWN: String = "countdown"
            private const val PROPERTY_TIMESTAMP: String = "timestamp"
        }
    }

    /**
     * Persisted under the node name "selectedLandscapes". Each key of its JSON object is a
     * landscape id mapped to a boolean.
     */
    object SeenLandscapes : OptionsNode("selectedLandscapes") {
        val idToSelected = mutableMapOf<String, Boolean>()

        override fun doReadJson(json: JsonObject?) {
            // Adds entries without clearing the map, and casts each value to JsonPrimitive, so a
            // nested object under an id throws ClassCastException.
            if (json != null) for ((id, value) in json.entries) {
                idToSelected[id] = JsonHelper.asBoolean(value as JsonPrimitive)
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Runs the base class write first, then adds one boolean per landscape id.
            super.doWriteJson(parent)

            for ((id, selected) in idToSelected) {
                JsonUtils.putNullableBoolean(parent, id, selected)
            }
        }

        /**
         * Returns early when the id is already true, so invalidate() runs only on a real change.
         */
        fun setNativeLandscapeSeen(id: String) {
            if (idToSelected[id] == true) return
            idToSelected[id] = true
            invalidate()
        }

        /**
         * Ids that are absent or stored as false both report not seen.
         */
        fun wasNativeLandscapeSeen(id: String): Boolean = idToSelected[id] ?: false
    }
}
