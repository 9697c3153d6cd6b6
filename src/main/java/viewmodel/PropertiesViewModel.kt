package viewmodel

import access.PermissionType
import app.location.properties.LocationPropertiesArgs
import app.location.properties.LocationResult
import events.ActionEvent
import events.PermissionRequest
import factory.ViewModelFactory
import i18n.Strings
import location.LocationPermissions
import permission.PermissionGrant
import rs.lib.mp.event.Signal
import signals.ValueSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.mp.model.location.moment.MomentDay

/** The season line of a location's properties: the season shown and whether the user chose it. */
class SeasonState(val seasonName: String, val overridden: Boolean)

/**
 * The properties of one location (its name, id, landscape, home and season), as the location
 * properties screen shows and changes them. The streams tell the screen what to show; the screen
 * observes them while its view lives ([onViewDestroyed] drops its observers).
 */
class PropertiesViewModel : BaseViewModel() {
    /** The home line: shown for the home location, checked while home follows the device's place. */
    class HomeSection(val visible: Boolean, val checked: Boolean, val title: String)

    class MenuState(val renameVisible: Boolean, val setHomeVisible: Boolean)

    val locationName = ValueSignal<String?>(null)
    val locationIds = ValueSignal<String?>(null)
    val homeSection = ValueSignal<HomeSection?>(null)
    private val events = Signal<ActionEvent?>()
    private val activityEvents = Signal<Unit?>()
    private val permissionRequests = Signal<PermissionRequest?>()
    private val dialogEvents = Signal<Unit?>()
    private val locationResults = Signal<LocationResult?>()
    private val menuState = ValueSignal(MenuState(true, false))
    private val renameRequests = Signal<String?>()
    private val landscapeChanges = ValueSignal<String?>(null)
    private val seasonState = ValueSignal<SeasonState?>(null)
    private val seasonPickerRequests = Signal<Int?>()
    private val seasonOverrideRequests = Signal<String?>()
    private val weatherState = ValueSignal(false)

    private var factory: ViewModelFactory? = null
    private var changed = false
    private var renamed = false

    var locationId: String? = null
        private set

    /** The location whose landscape the landscape picker offers. */
    val pickerLocation: String?
        get() = locationId

    fun getEvents() = events
    fun getActivityEvents() = activityEvents
    fun getPermissionRequests() = permissionRequests
    fun getDialogEvents() = dialogEvents
    fun getLocationResults() = locationResults
    fun getMenuState() = menuState
    fun getRenameRequests() = renameRequests
    fun getLandscapeChanges() = landscapeChanges
    fun getSeasonState() = seasonState
    fun getSeasonPickerRequests() = seasonPickerRequests
    fun getSeasonOverrideRequests() = seasonOverrideRequests
    fun getWeatherState() = weatherState

    fun initialize(factory: ViewModelFactory) {
        this.factory = factory
    }

    fun setArguments(args: LocationPropertiesArgs) {
        val id = args.locationId
        locationId = id
        val info = LocationInfoCollection.get(id)
        locationName.value = info.formatTitle()
        locationIds.value = id
        updateHome()
        updateLandscape()
        updateSeason()
        weatherState.value = isWeatherEnabled()
    }

    /** An empty name gives the place back its server name. */
    fun renameLocation(name: String) {
        val info = LocationInfoCollection.get(locationId)
        info.setName(name.trim().ifEmpty { null })
        info.apply()
        locationName.value = info.formatTitle()
        renamed = true
    }

    fun onRenameClick() {
        renameRequests.fire(locationName.value)
    }

    fun onSetAsHomeClick() {
        val manager = YoModel.locationManager
        manager.fixedHomeId = locationId
        manager.isGeoLocationEnabled = false
        manager.apply()
        changed = true
        updateHome()
    }

    fun setUseCurrentLocation(use: Boolean) {
        if (use && !LocationPermissions.isGranted()) {
            val grant = object : PermissionGrant {
                override fun onResult(grantResults: IntArray) {
                    if (LocationPermissions.isGranted(grantResults)) {
                        setUseCurrentLocation(true)
                    } else {
                        updateHome()
                        dialogEvents.fire(null)
                    }
                }
            }
            permissionRequests.fire(PermissionRequest(REQUEST_LOCATION, arrayOf(PermissionType.LOCATION), "", grant))
            return
        }
        val manager = YoModel.locationManager
        manager.isGeoLocationEnabled = use
        manager.apply()
        changed = true
        updateHome()
    }

    fun onLandscapeClick() {
        events.fire(ActionEvent(EVENT_PICK_LANDSCAPE))
    }

    fun selectLandscape(landscapeId: String) {
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveCityId(checkNotNull(locationId)))
        info.setLandscapeId(landscapeId)
        LocationInfoCollection.apply()
        changed = true
        updateLandscape()
    }

    fun onOverrideSeasonClick() {
        seasonPickerRequests.fire(seasonIndex())
    }

    fun onSeasonOverrideTextClick() {
        seasonPickerRequests.fire(seasonIndex())
    }

    /** Turning the override on asks first; turning it off goes back to the date's season. */
    fun setOverrideSeason(override: Boolean) {
        if (override == seasonState.value?.overridden) return
        if (override) {
            seasonOverrideRequests.fire(locationName.value)
        } else {
            setSeason(null)
        }
    }

    fun confirmSeasonOverride() {
        seasonPickerRequests.fire(seasonIndex())
    }

    /** [index] is a position in SeasonMap.SEASONS, as the picker lists them. */
    fun selectSeason(index: Int) {
        setSeason(SeasonMap.SEASONS[index])
    }

    private fun setSeason(seasonId: String?) {
        val info = LocationInfoCollection.get(locationId)
        info.setSeasonId(seasonId)
        info.apply()
        changed = true
        updateSeason()
    }

    private fun updateSeason() {
        val info = LocationInfoCollection.get(locationId)
        seasonState.value = SeasonState(Strings.translate(SeasonMap.SEASON_NAMES[seasonId()] ?: ""), info.seasonId != null)
    }

    /** The season shown at the place: the one chosen there, else the date's. */
    private fun seasonId(): String {
        val info = LocationInfoCollection.get(locationId)
        return info.seasonId ?: MomentDay.seasonOf(info.getTime(), info.earthPosition.latitude)
    }

    /** No weather page of a location's own is in the build: its providers are set in the weather settings. */
    fun isWeatherEnabled(): Boolean = false

    /** The screen closes with what was changed. */
    fun onBack() {
        locationResults.fire(LocationResult().also {
            it.locationId = locationId
            it.isLocationChanged = changed
            it.isLocationRenamed = renamed
        })
        activityEvents.fire(null)
    }

    fun onViewDestroyed() {
        listOf(locationName, locationIds, homeSection, events, activityEvents, permissionRequests, dialogEvents,
            locationResults, menuState, renameRequests, landscapeChanges, seasonState, seasonPickerRequests,
            seasonOverrideRequests, weatherState).forEach { it.clear() }
    }

    private fun updateHome() {
        val manager = YoModel.locationManager
        val id = checkNotNull(locationId)
        val isHome = manager.fixedHomeId == id || manager.resolveHomeId() == id
        val home = LocationInfoCollection.getOrNull(manager.resolveHomeId())
        homeSection.value = HomeSection(isHome, manager.isGeoLocationEnabled, home?.formatTitle() ?: "")
        menuState.value = MenuState(true, !isHome || manager.isGeoLocationEnabled)
    }

    private fun updateLandscape() {
        val landscapeManager = YoModel.landscapeManager
        val id = landscapeManager.resolveLandscapeIdOrNull(landscapeManager.findLandscapeIdForLocationId(locationId))
        landscapeChanges.value = id?.let { LandscapeInfoCollection.get(it)?.manifest?.name ?: it } ?: ""
    }

    private fun seasonIndex(): Int = SeasonMap.SEASONS.indexOf(seasonId())

    companion object {
        /** The screen's event that opens the landscape picker. */
        const val EVENT_PICK_LANDSCAPE = 12
        private const val REQUEST_LOCATION = 1
    }
}
