/*
 * Holds the app-wide model singletons (location, landscapes, showcase, appdata, radar, ads,
 * licensing) and runs startup loading through one shared LoadTask. A caller gets that task from
 * requestAccess, or wraps it in a new parent task with buildAsyncAccess. LoadTask.doInit queues
 * these steps in order: a launch-count log, the location and landscape loads, string loading when
 * present, and the options load. Its last step handles a first launch, builds the HTTP client and
 * then picks the servers in initYoServers. start() only starts the location manager, landscape
 * manager and landscape repository; it does not run the load.
 */
package yo.lib.mp.model

import settings.SettingsStore
import config.FeatureFlags

import kotlin.random.Random

import setup.Initializer

import units.GeneralUnitSystem

import core.AsyncAccess
import app.bridge.BuildFlags
import core.Clock
import app.bridge.Analytics
import log.Log2
import core.RemoteConfigSource

import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.TaskBase

import i18n.Strings

import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather

object YoModel {
    const val DEFAULT_ROOT_DOMAIN = "weatherhost.example"

    const val SERVER_CLIENT_ID = "android"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"

    const val BETA_SERVER_NAME = "beta"
    const val LOCATION_BETA_SERVER_NAME = "beta-location"
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
    @JvmField
    var debugWeather: MomentWeather? = null
    @JvmField
    var debugSeasonId: String? = null
    /**
     * Created in LoadTask.doInit when not already set, so reading it before that step throws
     * UninitializedPropertyAccessException.
     */
    lateinit var options: Options
    @JvmStatic
    val settings = SettingsStore

    @JvmField
    var remoteConfig = YoRemoteConfig(RemoteConfigSource.Default())

    /**
     * requestAccess returns this same instance, so every buildAsyncAccess call wraps one shared
     * task.
     */
    var loadTask = LoadTask()

    val locationManager = LocationManager()

    val landscapeManager = LandscapeManager()

    val licenseManager = LicenseManager()

    /**
     * Landscape catalog.
     */
    @JvmField
    val landscapeRepo = LandscapeRepository()

    val showcaseRepo = LandscapeShowcaseRepository()

    val appdataRepo = AppdataRepository()

    val radar = YoRadar()

    @JvmField
    val ad = YoAdvertising()

    @JvmField
    var avoidStoreLinking: Boolean = false

    @JvmField
    var edition = Edition.UNLIMITED

    @JvmField
    var store = Store.PLAY_STORE

    /**
     * Each call makes a new parent TaskBase, but the child it adds is always the shared loadTask.
     */
    @JvmStatic
    fun buildAsyncAccess(): AsyncAccess {
        val b = TaskBase()
        b.add(requestAccess())
        return AsyncAccess(b)
    }

    // User override first, then the server-provided domain, then the default
    @JvmStatic
    val rootDomain: String
        get() = GeneralSettings.getUserRootDomain() ?: GeneralSettings.getServerRootDomain() ?: DEFAULT_ROOT_DOMAIN

    /**
     * nextDouble is in [0, 1), so each location server name comes up about half the time.
     */
    private fun randomiseLocationServerName(): String {
        val random = Random.Default
        return if (random.nextDouble() < 0.5) LOCATION_SERVER_NAME1 else LOCATION_SERVER_NAME2
    }

    /**
     * Splits [0, 1) into quarters: below 0.25 gives android2, then android3, then android4, and
     * 0.75 or above gives android1; for example, 0.6 falls in [0.5, 0.75) and gives android4.
     */
    private fun randomiseYoServerName(): String {
        val value = Random.nextDouble()
        return when {
            value < 0.25 -> SERVER_NAME2
            value < 0.5 -> SERVER_NAME3
            value < 0.75 -> SERVER_NAME4
            else -> SERVER_NAME1
        }
    }

    @JvmStatic
    val isFree: Boolean
        get() = edition == Edition.FREE

    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
    }

    /**
     * Later rules override earlier ones: a random name first, then the beta name in beta builds,
     * then DebugOptions.yoServerName if it is non-null in beta, and last, developer mode in a
     * debug build sets both the name and the client id.
     */
    fun initYoServers() {
        var serverName = randomiseYoServerName()
        if (BuildFlags.isBeta) {
            serverName = BETA_SERVER_NAME
        }
        if (BuildFlags.isBeta) {
            serverName = DebugOptions.yoServerName ?: serverName
        }
        // A missing stored client id becomes an empty string.
        var clientId = GeneralSettings.getClientId() ?: ""
        val flags = FeatureFlags
        if (flags.isDeveloperMode() && BuildFlags.isDebug) {
            serverName = "mobile1"
            clientId = "tester"
        }
        YoServer.instantiate(serverName, clientId)
        YoServer.version = 2
        with(YoServer.params) {
            put("client", SERVER_CLIENT_ID)
            put("build", flags.getBuild())
            if (store == Store.HUAWEI) put("hms", null)
        }
        // The landscape defaults are built from YoServer.params after the client and build entries
        // are added here.
        LandscapeServer.setDefaultParams(Initializer.convertParams(YoServer.params))
        val locationServerName = randomiseLocationServerName()
        // Beta builds that are not debug use the beta location server; every other build uses the
        // random pick above.
        YoServer.setLocationServerName(if (BuildFlags.isBeta && !BuildFlags.isDebug) LOCATION_BETA_SERVER_NAME else locationServerName)
    }

    fun requestAccess(): LoadTask {
        Clock.now()
        return loadTask
    }

    class LoadTask : TaskBase() {

        override fun doInit() {
            // The startup load cannot be cancelled once it is queued.
            setCancellable(false)

            add(FunctionTask {
               Log2.log("launchCount=${settings.get("launchCount")}")
            }, false, "successive")

            add(locationManager.loadTask)
            add(landscapeRepo.loadTask)

            // Strings are loaded only when a task exists, and unlike the other steps this one is
            // added with true.
            Strings.loadTask?.let { add(it, true) }

            // Keeps an Options instance that was set elsewhere and creates one only when none
            // exists.
            if (!::options.isInitialized) options = Options()

            add(options.loadTask)

            add(FunctionTask {
                // A null installVersion marks the first launch; handleFirstLaunch sets it, so
                // later launches skip this branch.
                if (GeneralOptions.installVersion == null) {
                    handleFirstLaunch()
                }

                // Networking is built before initYoServers in the same step.
                YoModelHelper.initNetworking()
                initYoServers()

                val flags = FeatureFlags
                // Only in developer mode on debug builds: forces logging on and overwrites the
                // client and build server params.
                if (flags.isDeveloperMode() && BuildFlags.isDebug) {
                    BuildFlags.isLogging = true
                    with(YoServer.params) {
                        put("client", "android")
                        put("build", "2.31.3")
                        Log2.log("params.client=${get("client") as String?}")
                    }
                }
            }, false, "successive")
        }

        /**
         * Records the current version so this runs once, applies the default unit system and logs
         * an analytics event.
         */
        private fun handleFirstLaunch() {
            val version = FeatureFlags.getVersion();
            GeneralOptions.installVersion = version
            firstLaunchInitUnitSystem()
            Analytics.logEvent("host_first_launch", null)
        }

        private fun firstLaunchInitUnitSystem() {
            GeneralUnitSystem.select(GeneralUnitSystem.getDefault())
            // Marks options as changed after the unit system is selected.
            options.invalidate()
        }
    }

    //list of available languages
    @JvmField
    val SUPPORTED_LANGUAGES = arrayOf(
        "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu",
        "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it",
        "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt",
        "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be"
    )
}
