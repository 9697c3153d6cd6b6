package app.screen

import app.layout2.ButtonControl
import app.model.AppWindow
import app.bridge.Analytics
import app.bridge.BuildFlags
import core.Clock
import app.weather.landscape.WeatherStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Button for sending a weather report, shown only for the home location outside window states 2
 * and 3.
 */
class ReportWeatherButton(val window: AppWindow) : ButtonControl() {
    var visible = false
        private set
    val locationListener: EventListener = object : EventListener {
        private fun handleEvent(e: Event) {
            updateVisibility()
        }

        override fun onEvent(e: Any?) {
            handleEvent(e as Event)
        }
    }
    private val optionsListener: EventListener = object : EventListener {
        private fun handleEvent(e: Event) {
            updateVisibility()
        }

        override fun onEvent(e: Any?) {
            handleEvent(e as Event)
        }
    }

    init {
        isInteractive = true
        isEnabled = true
        setIcon(WeatherStage.instance.uiTextures.getTexture("report_weather"))
        setScale(window.glView.stage.density)
    }

    private fun updateVisibility() {
        Clock.INSTANCE.threadController.checkThread()
        // Compares the raw selected id, so it must equal "#home" exactly, not an id that resolves
        // to home.
        val isHomeSelected = YoModel.locationManager.selectedId == "#home"
        visible = (window.state != 3
            && window.state != 2
            && isHomeSelected
            && !BuildFlags.isDemo && !BuildFlags.isPromo)
        // Visibility is computed on the Clock thread and applied on the control thread.
        threadController.post {
            if (isDisposed) return@post
            setVisible(visible)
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
            // Computed once before the listeners attach, so the first state is right even if no
            // change event follows.
            updateVisibility()
            val model = YoModel
            model.locationManager.onChange.add(locationListener)
            model.options.onChange.add(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // No disposed check here, so listeners are detached even after disposal.
        threadController.post {
            val model = YoModel
            model.locationManager.onChange.remove(locationListener)
            model.options.onChange.remove(optionsListener)
        }
    }
}
