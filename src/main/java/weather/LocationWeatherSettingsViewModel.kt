package weather

import androidx.lifecycle.ViewModel
import events.ActionEvent
import i18n.Strings
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import weathersettings.PropertyEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo

/**
 * The weather sources of the selected location: the weather station its current weather comes
 * from (row 0) and the location itself (row 1). Choosing a row asks the screen to open the
 * station choice (action 1) or the location's settings (action 2) for the location id.
 */
class LocationWeatherSettingsViewModel : ViewModel() {
    val titleEvent = Signal<String>()
    val stationsEvent = Signal<List<PropertyEvent>>()
    private val actions = Signal<ActionEvent>()

    private val locationId: String = YoModel.locationManager.let { it.resolveId(it.selectedId) ?: it.resolveHomeId() }

    /** The station the location's current weather comes from, when one is chosen. */
    var selectedStation: StationInfo? = null
        private set

    fun observeActions(listener: (ActionEvent) -> Unit) {
        actions.add(EventListener { listener(checkNotNull(it)) })
    }

    fun load() {
        val info = LocationInfoCollection.get(locationId)
        titleEvent.fire(info.formatTitle())
        refresh()
    }

    /** Reads the location again, after a settings screen came back. */
    fun refresh() {
        val info = LocationInfoCollection.get(locationId)
        selectedStation = info.stationInfo
        stationsEvent.fire(
            listOf(
                PropertyEvent(0, Strings.translate("Weather station"), null, true, selectedStation?.id ?: ""),
                PropertyEvent(1, Strings.translate("Location"), info.formatTitle(), true, locationId),
            )
        )
    }

    fun selectStation(position: Int) {
        actions.fire(ActionEvent(if (position == 0) 1 else 2, locationId))
    }

    fun dispose() {
        titleEvent.clear()
        stationsEvent.clear()
        actions.clear()
    }
}
