package app.model

import app.bridge.BuildFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentModel

class GlModel(clientItem:String) {
	val location: Location
	val momentModel: MomentModel
	val momentController: MomentController


	init {
		location = Location(YoModel.locationManager, clientItem)
		momentModel = MomentModel(location, "main moment model")
		momentController = MomentController(momentModel)

		momentModel.day.setDebugSeasonId(YoModel.debugSeasonId)
		momentModel.weatherController.setDebugWeather(YoModel.debugWeather)
		setAutoUpdate(true)
		momentModel.astro.setLiveTracking(true)
	}

	fun dispose() {
		// The moment model was built on this location, so it is disposed first.
		momentModel.dispose()
		location.dispose()
	}

	fun setAutoUpdate(value: Boolean) {
		// The build flag forces auto-update off whatever callers request.
		val v = if (BuildFlags.disableWeatherAutoUpdate) false else value
		val wem = location.weather
		wem.current.setAutoUpdate(v)
		wem.forecast.setAutoUpdate(v)
	}

	/**
	 * While the window's content plays, the weather is kept up to date and the sun and moon follow
	 * the clock; stopped content does neither.
	 */
	fun setPlaying(value: Boolean) {
		setAutoUpdate(value)
		momentModel.astro.setLiveTracking(value)
	}
}
