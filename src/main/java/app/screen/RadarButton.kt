/*
 * Shows a button whose icon switches between map and radar and whose visibility depends on remote
 * config, the store, build flags and window state. Listeners for location changes and remote
 * config changes are attached when the control is added to the stage and detached when it is
 * removed. Each update is worked out on the Clock thread, then applied through the control's
 * threadController, unless the control has been disposed by then.
 */
package app.screen

import app.layout2.ButtonControl
import app.model.AppWindow
import app.bridge.Analytics
import app.bridge.BuildFlags
import core.Clock
import app.weather.landscape.WeatherStage
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class RadarButton(val window: AppWindow) : ButtonControl() {
    /**
     * Only updateVisibility writes this; it stays false until the first update after the control
     * is added to the stage.
     */
    var shouldShow = false
        private set
    private val mapIcon: TextureBitmap = TextureBitmap(WeatherStage.getInstance().uiAtlas?.getRegion("ic_map_white_24dp"))
    val radarIcon: TextureBitmap = TextureBitmap(WeatherStage.getInstance().uiAtlas?.getRegion("ic_radar_white_24dp"))
    /**
     * Remote config can change the radar flags, so both the icon and visibility are refreshed;
     * location changes refresh only the icon.
     */
    private val remoteConfigListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateRadarIcon()
            updateVisibility()
        }
    }
    val locationListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        private fun handleEvent(e: Event) {
            updateRadarIcon()
        }

        override fun onEvent(e: DeltaEvent) {
            handleEvent(e)
        }
    }

    init {
        isInteractive = true
        enabled = true
        setScale(window.glView.renderer.stage.uiManager.dpiScale)
        icon = mapIcon
    }

    private fun updateRadarIcon() {
        Clock.INSTANCE.threadController.checkThread()
        val locationManager = YoModel.locationManager
        // checkNotNull throws IllegalStateException when the selected id does not resolve, so no
        // icon change is posted then.
        val locationId = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val info = LocationInfoCollection.get(locationId)
        // US locations and Rallelix radar countries get the radar icon; every other place keeps the
        // plain map icon.
        val isRadarCountry = info.isUsa || LocationConstants.isRallelixRadarCountry(info.countryId)
        threadController.post {
            if (isDisposed) return@post
            icon = if (isRadarCountry) radarIcon else mapIcon
        }
    }

    private fun updateVisibility() {
        Clock.INSTANCE.threadController.checkThread()
        // Every condition must hold: for example, window.state 2 or an Amazon store hides the
        // button whatever the remote flags say.
        shouldShow = (window.state != 3
            && window.state != 2
            && YoModel.store != Store.AMAZON
            && YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")
            && YoModel.remoteConfig.getBoolean("show_radar_button")
            && !BuildFlags.isDemo && !BuildFlags.isPromo)
        threadController.post {
            if (isDisposed) return@post
            setVisible(shouldShow)
        }
    }

    override fun onClick() {
        // Click work runs on the Clock thread: it logs the event, marks the feature seen, then
        // opens the radar.
        Clock.INSTANCE.threadController.post {
            Analytics.logEvent("radar_button_action")
            GeneralOptions.markFeatureSeen("radarButton")
            window.appModel.onOpenRadar.invoke()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.post {
            if (isDisposed) return@post
            // Listeners are attached before the first update, so changes that arrive afterwards
            // are not missed.
            YoModel.locationManager.onChange.add(locationListener)
            YoModel.remoteConfig.onChange.add(remoteConfigListener)
            updateRadarIcon()
            // Visibility is worked out here on stage add and again on remote config changes.
            updateVisibility()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removal has no isDisposed check, so the listeners are detached even from a disposed
        // control.
        threadController.post {
            YoModel.locationManager.onChange.remove(locationListener)
            YoModel.remoteConfig.onChange.remove(remoteConfigListener)
        }
    }
}
