package weathersettings

import androidx.lifecycle.ViewModel
import events.ActionEvent
import events.DialogEvent
import events.LoadingState
import i18n.Strings
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather settings screen of the selected location: the current and forecast providers, the
 * location's weather sources, and what the forecast shows (water temperature, UV index, rain
 * chance). Property ids: 0 current provider, 1 forecast provider, 2 water temperature, 3 UV index,
 * 4 rain chance, 5 location provider. Screens to open ([openScreen]): 1 current weather settings,
 * 2 forecast settings, 3 the location's weather settings; the screen reports back through
 * [onSettingsResult].
 */
class WeatherSettingsViewModel : ViewModel() {
    @JvmField
    val currentProviderProperty = Signal<PropertyEvent>()

    @JvmField
    val forecastProviderProperty = Signal<PropertyEvent>()

    @JvmField
    val locationProviderProperty = Signal<PropertyEvent>()

    @JvmField
    val openScreen = Signal<ActionEvent>()

    @JvmField
    val reportButton = Signal<LoadingState>()

    @JvmField
    val waterTemperatureSwitch = Signal<LoadingState>()

    @JvmField
    val uvIndexSwitch = Signal<LoadingState>()

    @JvmField
    val rainChanceSwitch = Signal<LoadingState>()

    /** Asks the screen to show a dialog whose answer goes to [onCancelAccepted]/[onCancelDeclined]. */
    @JvmField
    var cancelDialogHandler: ((DialogEvent) -> Unit?)? = null

    /** Asks the screen to show a dialog whose answer goes to [onConfirmAccepted]/[onConfirmDeclined]. */
    @JvmField
    var confirmDialogHandler: ((DialogEvent) -> Unit?)? = null

    private val locationId: String = YoModel.locationManager.let { it.resolveId(it.selectedId) ?: it.resolveHomeId() }

    /** The screen to open once the user confirms. */
    private var pendingScreen = -1

    /** The switch id whose change waits for the user's answer. */
    private var pendingSwitch = -1

    private var started = false

    fun getLocationInfo(): LocationInfo = LocationInfoCollection.get(locationId)

    fun start() {
        started = true
        updateProperties()
        updateSwitches()
        reportButton.fire(LoadingState(true, Strings.translate("Report weather")).apply { enabled = true })
    }

    fun onPropertyClick(id: Int) {
        when (id) {
            0 -> {
                // Choosing a provider for current weather replaces the chosen weather station.
                val station = getLocationInfo().stationInfo
                if (station != null) {
                    pendingScreen = 1
                    confirmDialogHandler?.invoke(DialogEvent(true, Strings.translate("A weather station is selected for this location. Choose another source?")))
                    return
                }
                // a source of the location's own (in place of its station) is chosen again for the location
                openScreen.fire(ActionEvent(1, if (getLocationInfo().getProviderId("current") != null) locationId else null))
            }
            1 -> openScreen.fire(ActionEvent(2))
            5 -> openScreen.fire(ActionEvent(3))
        }
    }

    /** A screen opened with request code [requestCode] came back: its choice may have changed. */
    fun onSettingsResult(requestCode: Int) {
        if (!started) return
        updateProperties()
    }

    fun onSwitchChanged(checked: Boolean, state: LoadingState) {
        if (!checked && state.id == 2) {
            // Hiding the water temperature is asked first.
            pendingSwitch = state.id
            cancelDialogHandler?.invoke(DialogEvent(true, Strings.translate("Hide water temperature?")))
            return
        }
        setSwitch(state.id, checked)
    }

    fun onConfirmAccepted() {
        val screen = pendingScreen
        pendingScreen = -1
        // the source chosen replaces this location's station: the screen chooses for the location
        if (screen != -1) openScreen.fire(ActionEvent(screen, locationId))
    }

    fun onConfirmDeclined() {
        pendingScreen = -1
    }

    fun onCancelAccepted() {
        val id = pendingSwitch
        pendingSwitch = -1
        if (id != -1) setSwitch(id, false)
    }

    fun onCancelDeclined() {
        pendingSwitch = -1
        updateSwitches()
    }

    fun dispose() {
        cancelDialogHandler = null
        confirmDialogHandler = null
        started = false
    }

    private fun setSwitch(id: Int, checked: Boolean) {
        switchValues[id] = checked
        updateSwitches()
    }

    private fun updateProperties() {
        val info = getLocationInfo()
        currentProviderProperty.fire(PropertyEvent(0, Strings.translate("Current weather"), providerName(info.getProviderId("current"))))
        forecastProviderProperty.fire(PropertyEvent(1, Strings.translate("Weather forecast"), providerName(info.getProviderId("forecast"))))
        locationProviderProperty.fire(PropertyEvent(5, info.formatTitle(), null))
    }

    private fun updateSwitches() {
        waterTemperatureSwitch.fire(switchState(2, "Water temperature"))
        uvIndexSwitch.fire(switchState(3, "UV index"))
        rainChanceSwitch.fire(switchState(4, "Chance of precipitation"))
    }

    private fun switchState(id: Int, title: String): LoadingState {
        // The screen shows a disabled switch as checked, so a switched-on value is sent as not enabled.
        return LoadingState(true, Strings.translate(title)).apply {
            this.id = id
            enabled = !(switchValues[id] ?: true)
        }
    }

    private fun providerName(providerId: String?): String {
        if (providerId == null) return Strings.translate("Default")
        return WeatherManager.getProviderName(providerId) ?: providerId
    }

    companion object {
        /** What the forecast shows, by switch id; everything is shown until the user hides it. */
        private val switchValues = mutableMapOf<Int, Boolean>()
    }
}
