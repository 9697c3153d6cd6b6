/*
 * Shows a report-weather button only while the home location is selected, the window state allows
 * it and the build is neither demo nor promo. Location and options listeners are added when the
 * control joins the stage and removed when it leaves. They recompute visibility on the Clock
 * thread and post the result to the control's threadController, skipping disposed controls. A
 * click logs the event, marks the feature seen and runs the app model's report action.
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
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class ReportWeatherButton(val window: AppWindow) : ButtonControl() {
    var shouldShow = false
        private set
    val locationListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        private fun handleEvent(e: Event) {
            updateVisibility()
        }

        override fun onEvent(e: DeltaEvent) {
            handleEvent(e)
        }
    }
    /**
     * The options payload is ignored; any options change just rechecks visibility.
     */
    private val optionsListener: EventListener<Any?> = object : EventListener<Any?> {
        private fun handleEvent(e: Event?) {
            updateVisibility()
        }

        override fun onEvent(e: Any?) {
            handleEvent(e as? Event)
        }
    }

    init {
        isInteractive = true
        enabled = true
        icon = TextureBitmap(WeatherStage.getInstance().uiAtlas?.getRegion("report_weather"))
        setScale(window.glView.renderer.stage.uiManager.dpiScale)
    }

    private fun updateVisibility() {
        Clock.INSTANCE.threadController.checkThread()
        // This is an exact match on "#home": for example, selectedId "#home" with window.state 0
        // and no demo or promo flag shows the button, and any other id hides it.
        val isHomeSelected = YoModel.locationManager.selectedId == "#home"
        shouldShow = (window.state != 3
            && window.state != 2
            && isHomeSelected
            && !BuildFlags.isDemo && !BuildFlags.isPromo)
        threadController.post {
            if (isDisposed) return@post
            setVisible(shouldShow)
        }
    }

    override fun onClick() {
        Clock.INSTANCE.threadController.post {
            Analytics.logEvent("ugc_weather_button_action")
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            window.appModel.reportWeatherAction.invoke()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.post {
            if (isDisposed) return@post
            // Here the first update runs before the listeners are attached.
            updateVisibility()
            val model = YoModel
            model.locationManager.onChange.add(locationListener)
            model.options.onChange.add(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removal is posted without an isDisposed check.
        threadController.post {
            val model = YoModel
            model.locationManager.onChange.remove(locationListener)
            model.options.onChange.remove(optionsListener)
        }
    }
}
