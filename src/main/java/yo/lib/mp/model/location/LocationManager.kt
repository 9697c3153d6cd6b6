/*
 * Keeps the app's location state: the selected location, how "#home" resolves, and an ordered
 * recents list whose per-id favorite records control where ids are inserted and whether they may
 * be purged. Mutating methods check isStarted and then set flags on one pending
 * LocationManagerDelta through requestDelta, which also schedules a repository JSON write. apply()
 * clears that delta and dispatches it through onChange. start() must run before any change can be
 * recorded; it turns on thread checks, starts geolocation monitoring, seeds recents on first
 * launch and attaches geolocation listeners when enabled. The class also resolves weather provider
 * ids, builds WeatherRequest objects and searches the weather cache across visited geo-locations.
 */
package yo.lib.mp.model.location

import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import json.JsonHelper
import kotlinx.serialization.json.JsonArray
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import app.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import timer.DelayTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Most accessors and methods call assertThread, so once start() enables protection, they are
 * checked through Clock.threadController().checkThread().
 */
class LocationManager {

    /**
     * Per-id record kept in recentLocationMap next to each entry of recentLocations; isFavorite
     * decides where ids may be inserted and stops purging at the tail.
     */
    class RecentLocation(
        var isFavorite: Boolean = false
    )

    /**
     * Fired when location manager changes something.
     * The event carries a [LocationManagerDelta] describing what has changed.
     */
    @JvmField
    var onChange = Signal<DeltaEvent>()

    /**
     * Dispatched once with a null event at the end of start(), after listening, monitoring,
     * default recents, geolocation watching and the live timer are set up.
     */
    @JvmField
    var onStart = Signal<Event>()

    /**
     * Built with this manager; requestDelta calls scheduleWriteJson on every change request, and
     * start() uses startModelListening and isFirstLaunch.
     */
    @JvmField
    val repository: LocationRepository = LocationRepository(this)
    /**
     * Created on first access, so constructing the manager does not build the load task.
     */
    val loadTask: LocationManagerLoadTask by lazy { LocationManagerLoadTask(this) }

    /**
     * Pushes the flag to the IP info when present, the geolocation info and the repository, so all
     * of them check threads together; start() turns it on.
     */
    var isMainThreadProtectionEnabled = false
        set(value) {
            field = value
            ipLocationInfo?.isMainThreadProtectionEnabled = value
            geoLocationInfo.isMainThreadProtectionEnabled = value
            repository.isMainThreadProtectionEnabled = value
        }

    /**
     * Holds either "#home" or a location id; the setter is internal, and selectLocation is the
     * method that also updates recents and records a selection delta.
     */
    var selectedId = "#home"
        get() = field.also { assertThread() }
        internal set(value) {
            assertThread()
            field = value
        }

    /**
     * Its onLastGeoLocationChange signal drives home updates, and its visitedLocationIds list is
     * what the transient weather search walks.
     */
    val geoLocationMonitor = GeoLocationMonitor(this)

    /**
     * Info that is an output of automatic geolocation detection using user's device.
     * Can be turned off/on with [isGeoLocationEnabled] property.
     */
    val geoLocationInfo: GeoLocationInfo = GeoLocationInfo()

    /**
     * Task detecting location by IP.
     */
    var ipLocationDetectTask: LocationInfoDownloadTask? = null
        get() = field.also { assertThread() }
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Location info detected by IP.
     */
    var ipLocationInfo: IpLocationInfo? = null
        get() = field.also { assertThread() }

    /**
     * Home location id explicitly selected by user.
     * Does not depend on [isGeoLocationEnabled].
     */
    var fixedHomeId: String? = null
        get() = field.also { assertThread() }
        set(value) {
            assertThread()
            // Assigning the same value, including null over null, does nothing and records no
            // delta.
            if (fixedHomeId == value) return
            if (value == null) {
                // Null is still stored after the report; resetHomeToDefault clears the fixed home
                // this way.
                ErrorReporter.reportError(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
            }
            val oldId = field
            field = value
            // Replacing one fixed home with another pushes the previous id into recents, even
            // before start(), and then flags the whole model. The first assignment from null only
            // flags home. Example: "gn:1" to "gn:2" calls addRecent("gn:1") and sets both all and
            // home.
            if (value != null && oldId != null) {
                addRecent(oldId)
                if (!isStarted) return
                requestDelta().all = true
            }
            // Before start() nothing is recorded, because requestDelta would throw.
            if (!isStarted) return
            requestDelta().home = true
        }

    /**
     * Ids of recent locations.
     */
    var recentLocations = ArrayList<String>()
        get() = field.also { assertThread() }

    /**
     * Keyed by the same ids as recentLocations; the add and remove methods update both, and debug
     * builds throw when they disagree after an add.
     */
    internal val recentLocationMap = HashMap<String, RecentLocation>()

    /*
     * Radius of transient weather, in meters.
     */
    internal var transientWeatherRadiusMeters: Long = 15000

    init {
        // isMainThreadProtectionEnabled is initialized to false above, so during construction this
        // check returns at once.
        assertThread()
    }

    /**
     * Only disposed here, in dispose(); this class never assigns it.
     */
    var locationInfoDownloader: LocationInfoDownloader? = null

    /**
     * start() creates it as a 60000 ms DelayTimer, and dispose() stops it and sets it to null.
     */
    var liveTimer: DelayTimer? = null
        get() = field.also { assertThread() }

    /**
     * Guards every requestDelta call. Changes made before start() still update state but record no
     * delta.
     */
    var isStarted = false

    /**
     * Tells whether the two geolocation listeners are attached, so they are added or removed only
     * once.
     */
    private var isMonitoringGeoLocation = false
        private set

    /**
     * The pending change set. Null means there is nothing to dispatch; apply() consumes it.
     */
    internal var delta: LocationManagerDelta? = null

    private fun assertThread() {
        // Nothing is checked until protection is switched on, which covers the constructor and
        // anything that runs before start().
        if (!isMainThreadProtectionEnabled) return
        Clock.threadController().checkThread()
    }

    var isGeoLocationEnabled = false
        get() = field.also { assertThread() }
        set(value) {
            assertThread()
            // When the manager is started, a toggle flags home, because "#home" may now resolve
            // through geolocation or stop doing so. It then attaches or detaches the geolocation
            // listeners.
            if (field == value) return
            field = value
            if (!this.isStarted) return
            this.requestDelta().home = true
            this.updateGeoLocationWatching()
        }

    fun setTransientWeatherRadiusMeters(value: Long) {
        assertThread()
        // An equal value returns early. Any other value is stored silently, without a delta.
        if (transientWeatherRadiusMeters == value) return
        transientWeatherRadiusMeters = value
    }

    /**
     * Returns only a provider named by the location's own data, or one that is client-dictated;
     * WeatherManager.getProviderId is never consulted here. resolveProviderId calls this first.
     * Returns null when the id cannot be resolved to a known city.
     */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        // Despite its name, cityId is the info object looked up for the resolved city id.
        // Unresolvable or unknown ids give null.
        val cityId = LocationInfoCollection.getOrNull(resolveCityIdOrNull(locationId))
        if (cityId == null) {
            return null
        }
        // For home's "current" request when the city has a station, the city's "current" provider
        // is returned as is, even if null, skipping the steps below.
        if (("#home" == locationId) && ("current" == requestId) && (cityId.stationInfo != null)) {
            return cityId.getProviderId("current")
        }
        var providerId = cityId.getProviderId(requestId)
        // Applies only when the location names no provider and WeatherManager says the client
        // dictates the provider for this request.
        if (providerId == null && WeatherManager.isClientDictatesProvider(requestId)) {
            providerId = WeatherManager.resolveProviderId(requestId)
        }
        // Example: a non-USA city whose forecast provider came out as "nws" gets "yrno" instead.
        if ("forecast" == requestId && "nws" == providerId && !cityId.isUsa) {
            // nws forecast is only allowed for USA
            providerId = "yrno"
        }

        return providerId
    }

    /**
     * Inserts a "gn:" id just after the last favorite, or at index 0 when there is no favorite,
     * moving an existing non-favorite there. An existing favorite stays where it is and no delta
     * is recorded. Example: with [F1, F2, a, b], where F1 and F2 are favorites, re-adding b
     * removes it, finds favoriteIndex 1 and inserts at 2, giving [F1, F2, b, a].
     */
    fun addRecent(id: String) {
        assertThread()
        Log2.debug(LOG_TAG, "addRecent: $id")
        // Throws for ids without the "gn:" prefix, so "#home" and ids that are not in that form
        // never enter recents this way.
        validateLocationId(id)
        val recentExist = recentLocationMap.containsKey(id)
        if (recentExist) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) return
            // Removing the id first means the contains checks below see it as absent, so it is
            // reinserted exactly once.
            recentLocations.remove(id)
        }
        // index of the last favorite, new recents go right after it
        var favoriteIndex = -1
        // Walks backwards from the end. After previous() returns the element at k, nextIndex() is
        // k, so favoriteIndex ends up as the position of the last favorite. Ids without a map
        // record count as non-favorite.
        val listIterator = recentLocations.listIterator(recentLocations.size)
        while (listIterator.hasPrevious()) {
            val otherId = listIterator.previous()
            val otherRecent = recentLocationMap[otherId]
            val isFavoriteOther = otherRecent?.isFavorite ?: false
            if (!isFavoriteOther) continue
            favoriteIndex = listIterator.nextIndex()
            break
        }
        val targetPosition = if (favoriteIndex >= 0) favoriteIndex + 1 else 0
        // This duplicate check runs only in debug builds; release builds rely on the contains test
        // below to skip the insert.
        if (BuildFlags.isDebug && recentLocations.contains(id)) {
            throw IllegalStateException("Duplicate location id=$id")
        }
        if(!recentLocations.contains(id)) {
            recentLocations.add(targetPosition, id)
        }
        // A new id gets a non-favorite record; an existing one keeps its record.
        if (!recentExist) {
            recentLocationMap[id] = RecentLocation()
        }
        if (BuildFlags.isDebug) {
            if (!recentLocations.contains(id) || !recentLocationMap.containsKey(id)) {
                throw IllegalStateException("Inconsistent recent location collection state")
            }
        }
        if (!this.isStarted) return
        // Only the recents flag is set; selection and home are untouched.
        this.requestDelta().recents = true
    }

    /**
     * Positional variant that runs the same favorite scan, but raises pos to just past the last
     * favorite and appends when pos is past the current last index. Unlike the other overload, it
     * records no delta. Example: with [F, a, b] and pos 0, favoriteIndex is 0, so the target
     * becomes 1, giving [F, id, a, b]. With pos 5, the target becomes -1 and the id is appended.
     */
    fun addRecent(pos: Int, id: String) {
        Log2.debug(LOG_TAG, "addRecent: pos=$pos, $id")
        assertThread()
        validateLocationId(id)
        val recentExist = recentLocationMap.containsKey(id)
        if (recentExist) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) return
            recentLocations.remove(id)
        }
        var favoriteIndex = -1
        val listIterator = this.recentLocations.listIterator(this.recentLocations.size)
        while (listIterator.hasPrevious()) {
            val otherId = listIterator.previous()
            val otherRecent = recentLocationMap[otherId]
            val isFavoriteOther = otherRecent?.isFavorite ?: false
            if (!isFavoriteOther) continue
            favoriteIndex = listIterator.nextIndex()
            break
        }
        var targetPosition = pos
        if (targetPosition <= favoriteIndex) {
            targetPosition = favoriteIndex + 1
        }
        // The size used here is measured after an existing copy of the id was removed; -1 is the
        // append marker checked below.
        if (targetPosition > recentLocations.size - 1) {
            targetPosition = -1
        }
        if (BuildFlags.isDebug && recentLocations.contains(id)) {
            throw IllegalStateException("Duplicate location id=$id")
        }
        Log2.debug(LOG_TAG, "addRecent: inserting to pos=$targetPosition")
        if (!recentLocations.contains(id)) {
            if (targetPosition < 0) {
                recentLocations.add(id)
            } else {
                recentLocations.add(targetPosition, id)
            }
        }
        if (!recentExist) {
            recentLocationMap[id] = RecentLocation()
        }
        if (BuildFlags.isDebug) {
            if (!recentLocations.contains(id) || !recentLocationMap.containsKey(id)) {
                throw IllegalStateException("Inconsistent recent location collection state")
            }
        }
    }

    fun addRecentAndPurgeOld(id: String) {
        assertThread()
        // "#home" is rejected before addRecent is reached: it is thrown in debug builds and
        // reported otherwise. addRecent would also throw on it for lacking the "gn:" prefix.
        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (BuildFlags.isDebug) {
                throw e
            }
            ErrorReporter.reportError(e)
            return
        }
        addRecent(id)
        // Runs after the insert, so the new id is counted when the tail is trimmed.
        purgeOldRecents()
    }

    /**
     * Throws if IP info is already known. Otherwise it starts an "auto" server request and stores
     * the task, where isIpLocationDetectTaskPending and dispose can reach it. The result is
     * handled in onIpLocationDetectFinish.
     */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        assertThread()
        if (ipLocationInfo != null) {
            throw IllegalStateException("ipLocationInfo is already known")
        }
        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request)
        task.name = "IpLocationDetectTask"
        // The finish listener is added before the task is started.
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()
        ipLocationDetectTask = task
        return task
    }

    /**
     * Flips the flag of an existing recent and moves it to just after the last remaining favorite.
     * A newly favorited id therefore joins the end of the favorite block, and an unfavorited one
     * becomes the first non-favorite. Example: favoriting b in [F1, a, b] gives [F1, b, a].
     * Unfavoriting F1 in [F1, F2, a] gives [F2, F1, a].
     */
    fun setFavorite(locationId: String, favorite: Boolean) {
        assertThread()
        Log2.debug(LOG_TAG, "setFavorite: $locationId, $favorite")
        // Throws for "#home", for ids that resolve without "gn:", for unknown ids and when the
        // flag already has the requested value.
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val id = resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        if (!id.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=" + locationId)
        }
        if ("" == id) {
            ErrorReporter.reportError(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id: $id")
        }
        val recent = recentLocationMap[id] ?: throw IllegalStateException("Required value was null.")
        if (recent.isFavorite == favorite) {
            throw IllegalStateException("Location is already in state isFavorite=$favorite")
        }
        recent.isFavorite = favorite
        recentLocations.remove(id)
        var favoriteIndex = -1
        val listIterator = recentLocations.listIterator(recentLocations.size)
        while (listIterator.hasPrevious()) {
            val otherId = listIterator.previous()
            val otherRecent = recentLocationMap[otherId]
            val isFavoriteOther = otherRecent?.isFavorite ?: false
            if (!isFavoriteOther) continue
            favoriteIndex = listIterator.nextIndex()
            break
        }
        val targetPosition = if (favoriteIndex >= 0) favoriteIndex + 1 else 0
        val contains = recentLocations.contains(locationId)
        if (BuildFlags.isDebug && contains) {
            throw IllegalStateException("Duplicate location " + locationId)
        }
        if (!contains) {
            recentLocations.add(targetPosition, id)
        }
        if (!this.isStarted) return
        // Records a selection change, not a recents change.
        this.requestDelta().selection = true
    }

    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        // Builds the same request that createWeatherRequest returns and asks the cache for its
        // record with no callback, so any effect stays inside the cache.
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.getCache().asyncRequestRecord(request, null)
    }

    /**
     * Resets home to the default location and disables geo-location.
     */
    fun resetHomeToDefault() {
        // Points the geolocation info at the normalized default id and at that location's earth
        // position, read from LocationInfoCollection, then applies that info.
        val id = LocationId.normalizeId("2640729")
        geoLocationInfo.locationId = id
        val position = LocationInfoCollection.get(id).serverInfo.earthPosition
        geoLocationInfo.setCoordinates(position.latitude, position.longitude)
        geoLocationInfo.apply()
        // When the manager is started, these setters record home changes only if the values
        // actually change. selectLocation returns early if "#home" is already selected. The final
        // apply() dispatches whatever was recorded.
        isGeoLocationEnabled = false
        // If a fixed home was set, assigning null reports an error through ErrorReporter, but the
        // value is still cleared.
        fixedHomeId = null
        // select home
        selectLocation("#home", true)
        apply()
    }

    /**
     * Drops ids from the tail while the list is over MAX_RECENT_LOCATIONS_COUNT, removing the map
     * record too. The loop stops at the first favorite found at the tail, so the list can stay
     * over the limit. Example: 72 entries with two non-favorites at the end become 70.
     */
    private fun purgeOldRecents() {
        assertThread()
        while (recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val id = recentLocations[recentLocations.size - 1]
            // The cast throws if the tail id has no map record.
            val recent = recentLocationMap[id] as RecentLocation
            if (recent.isFavorite) break
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(id)
            if (BuildFlags.isDebug && recentLocations.contains(id)) throw IllegalStateException("Duplicate location id " + id)
            Log2.debug(LOG_TAG, "removeOldRecents: removing $id")
        }
    }

    private fun updateGeoLocationWatching() {
        assertThread()
        val geoLocationEnabled = isGeoLocationEnabled
        // Acts only when the enabled flag differs from the monitoring state, so repeated calls
        // never add duplicate listeners. Disabling releases monitoring; enabling requests it.
        if (isMonitoringGeoLocation == geoLocationEnabled) return
        isMonitoringGeoLocation = geoLocationEnabled
        val monitor = geoLocationMonitor
        if (!geoLocationEnabled) {
            monitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            geoLocationInfo.onChange.remove(onGeoLocationInfoChange)
            monitor.releaseMonitoring()
            return
        }
        monitor.onLastGeoLocationChange.add(onLastGeoLocationChange)
        geoLocationInfo.onChange.add(onGeoLocationInfoChange)
        monitor.requestMonitoring()
    }

    fun resolveCityId(locationId: String): String {
        // Throws when resolution or lookup fails; in the lookup case the OrNull variant has
        // already reported the context.
        return resolveCityIdOrNull(locationId) ?: throw IllegalStateException("Required value was null.")
    }

    fun resolveCityIdOrNull(locationId: String?): String? {
        // Null returns null without a report. Otherwise aliases such as "#home" are resolved
        // first, and the stored info supplies its city id. An unknown id reports the ids and the
        // geolocation flag to ErrorReporter and returns null.
        assertThread()
        if (locationId == null) {
            return null
        }
        val resolvedId = resolveId(locationId)
        val locationInfo = LocationInfoCollection.getOrNull(resolvedId)
        if (locationInfo == null) {
            with(ErrorReporter) {
                putString("locationId", locationId)
                putString("resolvedId", resolvedId)
                setBoolean("isGeoLocationEnabled", isGeoLocationEnabled)
                reportError(IllegalStateException("location not found for resolvedId"))
            }
            return null
        }
        return locationInfo.resolveCityId()
    }

    fun resolveDefaultProviderId(locationId: String?, requestId: String): String? {
        // Uses only the city's server info, falling back to WeatherManager.resolveProviderId. It
        // ignores the per-location selection and WeatherManager.getProviderId, and throws when the
        // city cannot be resolved.
        assertThread()
        val cityId = resolveCityIdOrNull(locationId) ?: throw IllegalStateException("Required value was null.")
        val providerId = LocationInfoCollection.get(cityId).serverInfo.getProviderId(requestId)
        return providerId ?: WeatherManager.resolveProviderId(requestId)
    }

    fun resolveHomeId(): String {
        assertThread()
        // resolveId always returns a value for "#home", so this never throws through the null
        // path.
        return resolveId("#home") ?: throw IllegalStateException("Required value was null.")
    }

    fun resolveId(id: String?): String? {
        // "#home" resolves in priority order: the geolocated id (only when geolocation is enabled
        // and an id exists), the fixed home, the IP-detected id, then the normalized default id.
        // Example: geolocation off, no fixed home, IP id "gn:5" gives "gn:5". Every other id goes
        // through LocationId.normalizeId.
        assertThread()
        if (id == null) {
            return null
        }
        if ("#home" == id) {
            if (isGeoLocationEnabled) {
                val autoDetectedId = geoLocationInfo.locationId
                if (autoDetectedId != null) {
                    return autoDetectedId
                }
            }
            if (fixedHomeId != null) {
                return fixedHomeId
            }
            val ipInfo = ipLocationInfo
            if (ipInfo != null) {
                val ipId = ipInfo.locationId
                if (ipId != null) {
                    return ipId
                }
            }
            return LocationId.normalizeId("2640729")
        }
        return LocationId.normalizeId(id)
    }

    /**
     * Resolve which provider to use to request weather.
     * Order:
     *   provider selected for the location
     *   provider set in [WeatherManager]
     *   provider from server info
     *   USA forecast provider, for "forecast" in USA
     *   default provider
     * "nws" forecast is only allowed for USA.
     *
     * @param locationId optional location id
     * @param requestId weather request id, e.g. "forecast", "current"
     */
    fun resolveProviderId(locationId: String?, requestId: String): String? {
        // The resolved info is used only for the USA checks; findSelectedProviderId resolves the
        // original id again on its own. Example: for a non-USA city where every step returns null
        // until WeatherManager.resolveProviderId gives "nws", the last check changes it to "yrno".
        assertThread()
        val id = resolveId(locationId) ?:  throw IllegalStateException("Required value was null.")
        val locationInfo: LocationInfo = LocationInfoCollection.get(id)

        var providerId: String? = findSelectedProviderId(locationId, requestId)
        if (providerId == null) {
            providerId = WeatherManager.getProviderId(requestId)
        }
        if (providerId == null) {
            providerId = locationInfo.serverInfo.getProviderId(requestId)
        }
        // Reached only when the selection, WeatherManager's setting and the server info all gave
        // nothing.
        if (providerId == null && "forecast" == requestId && locationInfo.isUsa) {
            providerId = WeatherManager.getUsaForecastProviderId()
        }
        if (providerId == null) {
            providerId = WeatherManager.resolveProviderId(requestId)
        }
        if ("forecast" == requestId && "nws" == providerId && !locationInfo.isUsa) {
            // nws forecast is only allowed for USA
            providerId = "yrno"
        }
        return providerId
    }

    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        // Passes no override, so the provider comes only from findSelectedProviderId and may be
        // null.
        return createWeatherRequest(locationId, requestId, null)
    }

    /**
     * Create a request using just id and requestId parameters.
     * Location info and provider id are resolved.
     *
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, providerIdOverride: String?): WeatherRequest {
        assertThread()
        // Validation comes before any resolution. It rejects a null id, an id that
        // LocationId.stripGn turns into an empty string, a null requestId, and any request id
        // other than "current", "forecast" or "nowcasting".
        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        if ("" == LocationId.stripGn(locationId)) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        if (requestId == null) {
            throw IllegalArgumentException("requestId is null")
        }
        if ("current" != requestId && "forecast" != requestId && "nowcasting" != requestId) {
            throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        val id = resolveId(locationId)?: throw IllegalStateException("Required value was null.")
        // An explicit override wins. Otherwise only the location's own selection is used, and the
        // WeatherManager fallbacks of resolveProviderId are not applied, so the request may carry
        // a null provider.
        var providerId = providerIdOverride
        if (providerId == null) {
            providerId = findSelectedProviderId(locationId, requestId)
        }
        val request = WeatherRequest(id, requestId, providerId)
        // Only "current" requests get an empty params map and the station id of the resolved city,
        // which is null when the city has no station.
        if ("current" == requestId) {
            request.params = HashMap()
            val cityId = resolveCityIdOrNull(id)?: throw IllegalStateException("Required value was null.")
            val stationInfo = LocationInfoCollection.get(cityId).stationInfo
            request.stationId = stationInfo?.id
        }
        return request
    }

    fun getRecentLocation(): String? {
        assertThread()
        // Returns the entry at index 0, or null when the list is empty.
        return if (recentLocations.isEmpty()) null else recentLocations[0]
    }

    fun selectLocation(id: String) {
        assertThread()
        // This overload always adds the location to recents when it can.
        selectLocation(id, false)
    }

    /**
     * @param skipRecents when true, the location is not added to recents
     */
    fun selectLocation(id: String, skipRecents: Boolean) {
        assertThread()
        Log2.debug(LOG_TAG, "selectLocation: id=$id, sr=$skipRecents")
        // Selecting the current id again returns at once, so recents and the delta are untouched.
        if (this.selectedId == id) return
        val resolvedId = resolveId(id)
        // With recents enabled, the resolved id must carry "gn:" and be known to
        // LocationInfoCollection. An unknown id is reported, or thrown in strict builds, and the
        // selection is abandoned.
        if (resolvedId != null && !skipRecents) {
            if (!resolvedId.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=" + resolvedId)
            }
            // "#home" here is reported and still passed on: addRecentAndPurgeOld reports it again
            // and skips it, and the selection then proceeds with no recent added.
            if ("#home" == id) {
                // do not allow home location in recents
                val e = IllegalStateException("Home location not allowed in recents")
                if (BuildFlags.isDebug) {
                    throw e
                }
                ErrorReporter.reportError(e)
            }
            if (LocationInfoCollection.getOrNull(resolvedId) == null) {
                with(ErrorReporter) {
                    putString("id", id)
                    val e = IllegalStateException("info missing")
                    if (BuildFlags.isStrict) throw e
                    reportError(e)
                }
                return
            }
            // Receives the raw id, and addRecent validates that raw id, so a non-home id must
            // already carry the "gn:" prefix.
            addRecentAndPurgeOld(id)
        }
        this.selectedId = id
        if (!this.isStarted) return
        this.requestDelta().selection = true
    }

    fun hasRecent(locationId: String?): Boolean {
        assertThread()
        // Exact string membership in the list; "#home" and other aliases are not resolved.
        return recentLocations.indexOf(locationId) != -1
    }

    /**
     * Changes location manager model in a way
     * that calls listeners to update all items.
     */
    fun invalidate() {
        assertThread()
        // Flags every item as changed, and only when started; listeners are not called until
        // apply().
        if (!isStarted) return
        requestDelta().all = true
    }

    fun isFavorite(locationId: String?): Boolean {
        assertThread()
        // The cast throws for an id without a record, including null.
        return (recentLocationMap[locationId] as RecentLocation).isFavorite
    }

    /**
     * Whether a fixed home location has been selected.
     * Does not depend on [isGeoLocationEnabled].
     */
    fun isFixedHomeDefined(): Boolean {
        // Thread checking happens inside the fixedHomeId getter.
        return fixedHomeId != null
    }

    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        // False when no task is stored. The finish listener clears the field only on success, so
        // afterwards this follows task.isRunning.
        return ipLocationDetectTask?.isRunning() ?: false
    }

    /**
     * Moves an existing recent to index 0, recording no delta; an id already at 0 returns early.
     * Throws for "#home", for ids missing from either collection, and when a non-favorite would go
     * above a favorite top entry.
     */
    fun moveToTop(recentLocationId: String) {
        assertThread()
        if ("#home" == recentLocationId) {
            throw IllegalStateException("Check failed.")
        }
        val locationId = resolveId(recentLocationId)?: throw IllegalStateException("Required value was null.")
        if (!recentLocations.contains(locationId)) {
            throw IllegalStateException("Unknown location id="+locationId)
        }
        if (!recentLocationMap.containsKey(locationId)) {
            throw IllegalStateException("Location id="+locationId+" is not present in map")
        }
        if (recentLocations.isEmpty()) {
            throw IllegalStateException("Recent location list is empty")
        }
        val movedRecent = recentLocationMap.get(recentLocationId)?: throw IllegalStateException("Required value was null.")
        val i = recentLocations.indexOf(locationId)
        Log2.debug(LOG_TAG, "moveToTop: $recentLocationId, from=$i")
        if (i == 0) return

        val topRecentId = recentLocations.first()
        val topRecent = recentLocationMap[topRecentId]?: throw IllegalStateException("Required value was null.")
        // Example: with favorite F on top, moving non-favorite a throws, while moving another
        // favorite is allowed.
        if (!movedRecent.isFavorite && topRecent.isFavorite) {
            throw IllegalStateException("Invalid recent locations state: movedRecent.isFavorite=${movedRecent.isFavorite}, topRecent.isFavorite=${topRecent.isFavorite}")
        }

        recentLocations.removeAt(i)
        recentLocations.add(0, recentLocationId)
    }

    /**
     * Removes a recent location.
     */
    fun removeRecent(locationId: String) {
        // Debug builds throw if the id is missing from either collection; release builds remove
        // whatever is present and flag recents when started.
        assertThread()
        Log2.debug(LOG_TAG, "removeRecent: $locationId")
        if (BuildFlags.isDebug) {
            if (!recentLocations.contains(locationId)) {
                throw IllegalStateException("Recent NOT found " + locationId)
            }
            if (!recentLocationMap.containsKey(locationId)) {
                throw IllegalStateException("Recent NOT found in Map " + locationId)
            }
        }
        recentLocations.remove(locationId)
        if (BuildFlags.isDebug) {
            if (recentLocations.contains(locationId)) Log2.error("Location was NOT removed $locationId")
        }
        if (recentLocations.contains(locationId)) {
            // List remove drops only the first match, so any remaining copies are cleared with the
            // removeAll closure.
            recentLocations.removeAll(LocationManagerRemoveRecentClosure3(locationId))
        }
        recentLocationMap.remove(locationId)
        if (!this.isStarted) return
        this.requestDelta().recents = true
    }

    /**
     * Fills empty recents with the given location ids.
     *
     * @param favorite all recents are added as favorites
     */
    fun addRecents(recents: kotlin.collections.List<String>, favorite: Boolean) {
        // Works only on empty recents and throws otherwise. Ids are appended in input order, all
        // with the same favorite flag, and repeats in the input are skipped (thrown in debug
        // builds). Ids are not checked for the "gn:" prefix here.
        assertThread()
        Log2.debug(LOG_TAG, "addRecents: " + recents.size)
        if (!recentLocations.isEmpty() || !recentLocationMap.isEmpty()) {
            throw IllegalStateException("Recents NOT empty")
        }
        val n = recents.size
        for (i in 0 until n) {
            val locationId = recents[i]
            if (recentLocations.contains(locationId)) {
                if (BuildFlags.isDebug) {
                    throw IllegalStateException("Duplicate location $locationId")
                }
                continue
            }
            if (recentLocationMap.get(locationId) != null) {
                ErrorReporter.putString("id", locationId)
                ErrorReporter.reportError(IllegalStateException("Location is already added"))
                continue
            }
            recentLocations.add(locationId)
            recentLocationMap[locationId] = RecentLocation(favorite)
        }
        // Empty input records nothing. Otherwise invalidate flags everything when started, but
        // nothing is dispatched until apply().
        if (recents.isEmpty()) return
        invalidate()
    }

    fun clearRecents() {
        assertThread()
        // Both collections are emptied together so that they stay paired; invalidate flags every
        // item when started.
        recentLocations.clear()
        recentLocationMap.clear()
        invalidate()
    }

    fun selectHomeLocation(info: LocationInfo) {
        assertThread()
        val id = info.getId()
        // Selects "#home" without touching recents, then sets the fixed home; replacing a
        // different fixed home pushes the old id into recents. The caller must call apply() to
        // dispatch.
        selectLocation("#home", true)
        fixedHomeId = id
    }

    /**
     * Return true if anything was changed
     */
    fun apply(): Boolean {
        assertThread()
        // Returns false when nothing is pending. A home change first stores the home's country
        // code in GeneralSettings, resolved through YoModel.locationManager.
        val deltaCopy = delta ?: return false
        if (deltaCopy.home) {
            val homeLocationInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
            GeneralSettings.setLastHomeCountryCode(homeLocationInfo.findCountryCode())
        }
        // Cleared before dispatch, so changes made by listeners during dispatch start a fresh
        // delta instead of being lost.
        delta = null
        dispatchOnChange(deltaCopy)
        return true
    }

    /**
     * Returns the pending delta, creating it if needed.
     */
    fun requestDelta(): LocationManagerDelta {
        assertThread()
        // Throws before start(). The same pending delta is reused, so flags from several changes
        // add up until apply(). Every call also schedules a repository JSON write, even when an
        // existing delta is returned.
        if (!this.isStarted) {
            throw IllegalStateException("Check failed.")
        }
        var result = delta
        if (result == null) {
            result = LocationManagerDelta()
            delta = result
        }
        repository.scheduleWriteJson()
        return result
    }

    fun start() {
        // Set first so that changes made during setup, such as seeding default recents, can record
        // deltas; addDefaultLocations depends on this through invalidate.
        isStarted = true
        assertThread()
        // From here on the setter turns on thread checks for this manager, the IP info, the
        // geolocation info and the repository.
        isMainThreadProtectionEnabled = true
        repository.startModelListening()
        geoLocationMonitor.start()
        if (repository.isFirstLaunch()) {
            addDefaultLocations()
        }
        updateGeoLocationWatching()
        val timer = DelayTimer(60000L)
        timer.start()
        liveTimer = timer
        onStart.dispatch(null)
    }

    /**
     * Finds the best cached weather record among visited geo-locations,
     * falling back to home weather when there are none.
     */
    fun findBestTransientWeatherRecord(requestId: String, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val list = geoLocationMonitor.visitedLocationIds
        // With no visited geo-locations, the cache is asked directly for the resolved home's
        // weather. Otherwise the recursive search starts at the last index. Both paths wrap the
        // caller's callback in a closure.
        if (list.size == 0) {
            val request = createWeatherRequest(resolveHomeId(), requestId)
            if(TRACE_RECENT_WEATHER_SEARCH) {
                Log2.info("No geo-locations found, looking for resolved home weather, request...\n${request}")
            }
            val cache = WeatherManager.getCache()
            cache.asyncRequestRecord(request, LocationManagerFindBestTransientWeatherRecordClosure(callback))
            return
        }
        if(TRACE_RECENT_WEATHER_SEARCH) {
            Log2.info("Start searching for best weather in visited geo-locations, requestId=${requestId}...")
        }
        deepFindBestTransientWeatherRecord(requestId, list.size - 1, LocationManagerFindBestTransientWeatherRecordClosure2(callback))
    }

    /**
     * Id of the last geo-location.
     */
    fun getLastGeoLocationId(): String? {
        assertThread()
        // Returned whether or not geolocation is enabled.
        return geoLocationInfo.locationId
    }

    /**
     * Detaches the geolocation listeners only if they are attached, and disposes the monitor
     * instead of releasing it. It also cancels a stored IP task, stops the live timer and disposes
     * the downloader. isStarted and any pending delta are left as they are.
     */
    fun dispose() {
        assertThread()
        if (isMonitoringGeoLocation) {
            geoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            geoLocationInfo.onChange.remove(onGeoLocationInfoChange)
            isMonitoringGeoLocation = false
        }
        geoLocationMonitor.dispose()
        if (ipLocationDetectTask != null) {
            ipLocationDetectTask!!.cancel()
            ipLocationDetectTask = null
        }
        if (liveTimer != null) {
            liveTimer!!.stop()
            liveTimer = null
        }
        locationInfoDownloader?.dispose()
    }

    /**
     * With no fixed home, the geolocated location becomes the fixed home through
     * addFirstAutoDetectedLocation, and home plus lastGeoLocation are flagged. With geolocation
     * enabled, home is flagged as well. apply() then dispatches at once.
     */
    private val onLastGeoLocationChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            assertThread()
            if (fixedHomeId == null) {
                // Throws if the geolocation info has no id yet. The local geoLocationInfo shadows
                // the property and holds the collection entry for that id.
                val locationId = geoLocationInfo.locationId ?: throw IllegalStateException("Required value was null.")
                val geoLocationInfo = LocationInfoCollection.get(locationId)
                addFirstAutoDetectedLocation(geoLocationInfo)
                if (isStarted) {
                    requestDelta().home = true
                    requestDelta().lastGeoLocation = true
                }
            }
            if (isGeoLocationEnabled && isStarted) {
                requestDelta().home = true
            }
            this@LocationManager.apply()
        }
    }

    /**
     * Seeds recents on first launch. It parses an embedded JSON object, reads each element of its
     * "location" array into a LocationInfo and registers it in LocationInfoCollection. All ids are
     * then added as non-favorite recents in array order and applied, which needs isStarted to be
     * true already.
     */
    private fun addDefaultLocations() {
        val json = JsonHelper.toJsonObject(JsonUtil.parse("{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }"))

        val ids = ArrayList<String>()
        // The cast throws if "location" is missing or is not a JSON array.
        val arr = JsonUtil.findElement(json, "location") as JsonArray
        for (element in arr) {
            val info = LocationInfo(null)
            info.readJson(element)
            val id = info.getId()
            ids.add(id)
            LocationInfoCollection.put(info)
        }
        addRecents(ids, false)
        apply()
    }

    private val onGeoLocationInfoChange = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Attached only while geolocation is watched. It flags home without applying, so
            // dispatch waits for the next apply().
            requestDelta().home = true
        }
    }

    /**
     * Cancelled or failed tasks return early and keep both the listener and the stored task. On
     * success it detaches, clears the task, and stores an IpLocationInfo holding the server id. It
     * then tags the info with a landscape and the auto-detected flag, and dispatches a full
     * change.
     */
    private val onIpLocationDetectFinish: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            assertThread()
            val task: LocationInfoDownloadTask = (value as TaskEvent).getTask() as LocationInfoDownloadTask
            if (task.isCancelled) return
            if (task.getError() != null) {
                Log2.error("ipLocationDetect task error...\n" + task.getError())
                return
            }
            task.onFinishSignal.remove(this)
            ipLocationDetectTask = null
            // Throws if the finished task produced no info.
            val info = task.getInfo() ?: throw IllegalStateException("Required value was null.")
            val ipInfo = IpLocationInfo()
            ipInfo.locationId = info.serverInfo.id
            ipLocationInfo = ipInfo
            Log2.info("ip location detected...\n$info")
            // add default landscape attribute
            info.setLandscapeId("com.yowindow.village")
            info.setAutoDetected(true)
            info.apply()
            // invalidate flags every item when started, and the apply() right after dispatches the
            // change immediately.
            invalidate()
            this@LocationManager.apply()
        }
    }

    private fun validateLocationId(id: String) {
        // Throws for any id without the "gn:" prefix.
        if (!id.startsWith("gn:")) throw IllegalStateException("gn missing, id=" + id)
        if ("" == id) {
            val e = IllegalStateException("locationId can't be null or empty")
            if (BuildFlags.isDebug) throw e
            ErrorReporter.reportError(e)
        }
    }

    /**
     * A null info skips straight to selecting "#home". Otherwise the info is marked auto-detected
     * and made the fixed home. The landscape is set to "#global" on the location used for numbers,
     * which is the parent city for a district, unless that location's landscape is the village
     * one. "#home" is selected last in both cases, without recents.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()
        if (info != null) {
            info.setAutoDetected(true)
            val id = info.getId()
            var locationInfoForNumbers: LocationInfo = info
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict) {
                // Throws if a district has no city id.
                val parentId = serverInfo.cityId ?: throw IllegalStateException("Required value was null.")
                locationInfoForNumbers = LocationInfoCollection.get(parentId)
            }
            if ("com.yowindow.village" != locationInfoForNumbers.getLandscapeId()) {
                locationInfoForNumbers.setLandscapeId("#global")
            }
            fixedHomeId = id
        }
        selectLocation("#home", true)
    }

    /**
     * Swaps two resolved ids in place, and neither may be "#home". indexOf gives -1 for an absent
     * id, and set then throws. Records a selection change, not a recents change.
     */
    fun swapRecents(fromLocationId: String, toLocationId: String) {
        Log2.debug(LOG_TAG, "swapRecents: " + fromLocationId.toString() + " <=> " + toLocationId)
        if ("#home" == fromLocationId) {
            throw RuntimeException("Home location not")
        }
        if ("#home" == toLocationId) {
            throw RuntimeException("Home location not")
        }
        val id1 = resolveId(fromLocationId)?: throw IllegalStateException("Required value was null.")
        val id2 = resolveId(toLocationId)?: throw IllegalStateException("Required value was null.")
        val i1 = recentLocations.indexOf(id1)
        val i2 = recentLocations.indexOf(id2)
        Log2.debug(LOG_TAG, "swapRecents: from " + i1 + ", to " + i2)
        recentLocations.set(i1, id2)
        recentLocations.set(i2, id1)
        if (!this.isStarted) return
        this.requestDelta().selection = true
    }

    private fun dispatchOnChange(delta: LocationManagerDelta) {
        assertThread()
        val event = DeltaEvent(Event.getChange(), delta)
        onChange.dispatch(event)
    }

    /**
     * One step of the transient weather search: index -1 ends it by passing null to the callback.
     * Otherwise the cache is asked for the record at that index, and the closure is given the
     * info, this manager, the callback, the requestId and the index. The entry point starts at the
     * last index, so the search moves from the end of the list toward 0.
     */
    internal fun deepFindBestTransientWeatherRecord(requestId: String, index: Int, callback: WeatherCacheRecord.Callback) {
        assertThread()
        // The list is read again on every step, so index refers to the monitor's current list.
        val list = geoLocationMonitor.visitedLocationIds
        if(index == -1) {
            callback.run(null)
            return
        }
        val geoLocationId = list[index]
        val info = LocationInfoCollection.get(geoLocationId)
        val request = createWeatherRequest(geoLocationId, requestId)
        WeatherManager.getCache().asyncRequestRecord(request, LocationManagerDeepFindBestTransientWeatherRecordClosure(info, this, callback, requestId, index))
    }

    companion object {
        const val LOG_TAG = "LocationManager"

        /**
         * Max number of recent locations; purging stops at a favorite.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70

        @JvmField
        var TRACE_RECENT_WEATHER_SEARCH = false

        /**
         * @return null if value is NaN
         */
        @JvmStatic
        fun formatEarthCoordinateOrNull(coordinate: Double): String? {
            // NaN gives null; any other value is formatted with five decimals through
            // Clock.formatDouble.
            if (coordinate.isNaN()) {
                return null
            }
            return Clock.formatDouble(coordinate, "%.5f")
        }

        @JvmStatic
        fun formatLatitudeOrNull(coordinate: Double): String? {
            // Kotlin's % keeps the sign of the dividend, so 100.0 becomes 10.0 and -95.0 becomes
            // -5.0 before formatting; NaN still gives null.
            return formatEarthCoordinateOrNull((coordinate % 90))
        }

        @JvmStatic
        fun formatLongitudeOrNull(coordinate: Double): String? {
            // Example: 190.0 becomes 10.0, and 180.0 becomes 0.0.
            return formatEarthCoordinateOrNull((coordinate % 180))
        }

    }


}
