package model

import system.AppHolder
import widget.WidgetManager
import yo.widget.WidgetConfig
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/**
 * The host's view of the loaded model, made once the model has loaded; AppContext hands it out.
 */
class HostModel {
    val locationManager: LocationManager
        get() = YoModel.locationManager

    var isStarted = false
        private set

    private val widgets by lazy { WidgetManager(AppHolder.get().context) }

    /**
     * The app's home-screen widgets: their ids and the infos (style, location) they were set up
     * with.
     */
    fun getWidgetManager(): WidgetManager = widgets

    /** The widgets' shared appearance and each widget's entry, as saved. */
    val widgetConfig: WidgetConfig by lazy { WidgetConfig.load(AppHolder.get().context) }

    /** The location settings: whether the home is found by geolocation, and the rest. */
    fun getLocationSettings(): LocationManager = YoModel.locationManager

    /**
     * Runs once, after YoModel has started.
     */
    fun start() {
        check(!isStarted) { "HostModel already started" }
        isStarted = true
    }
}
