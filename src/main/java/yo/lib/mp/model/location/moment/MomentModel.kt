package yo.lib.mp.model.location.moment

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

/**
 * The state of one location at one moment: the time shown, the weather then, the sun and moon,
 * and the day. Changes collect until apply(), which tells onChange listeners once with a
 * MomentModelDelta.
 */
class MomentModel(val location: Location, val name: String) {
    val moment = Moment()
    val weather = MomentWeather()
    val astro = MomentAstro(this)
    val day = MomentDay(this)
    val weatherController = MomentWeatherController(this)
    val onChange = Signal<DeltaEvent>()
    private var delta: MomentModelDelta? = null

    private val momentListener = EventListener<Event> { ensureDelta().moment = true }

    /**
     * Another place, or new info or weather for it: everything is read again.
     */
    private val locationListener = EventListener<Event> { e ->
        val d = ensureDelta()
        d.all = true
        d.location = (e as? DeltaEvent)?.value as? LocationDelta ?: d.location
    }

    /** A load brought the location new weather, often after its switch: it is read again. */
    private val weatherListener = EventListener<Event> { ensureDelta().weather = true }

    init {
        moment.onChange.add(momentListener)
        location.onChange.add(locationListener)
        location.onWeatherChange.add(weatherListener)
        ensureDelta().all = true
    }

    /**
     * Night is when the sun is more than 6 degrees below the horizon (past civil twilight).
     */
    val isNight: Boolean
        get() = astro.getSunMoonState().sun.elevation < -6.0

    fun invalidateAll() {
        ensureDelta().all = true
    }

    /**
     * Marks the weather for a new read from the location on the next apply().
     */
    fun invalidateWeather() {
        ensureDelta().weather = true
    }

    /**
     * Reads the location's time zone, weather, sun and moon for the moment, and dispatches what
     * changed. A live moment moves with the clock, so each apply may move the sun.
     */
    fun apply() {
        val info = location.getInfo()
        if (info != null) {
            moment.setTimeZone(info.timeZone)
        }
        moment.apply()
        val d = delta ?: MomentModelDelta()
        if (d.all || d.moment || d.weather) {
            readWeather()
            d.weather = true
        }
        // A live moment moves with the clock: without live tracking its sun and moon stay put until
        // the moment or the place changes.
        val astroDue = astro.isLiveTracking || !moment.isLive() || d.all || d.moment
        if (astroDue && astro.update() || d.all) {
            d.astro = true
        }
        if (day.update() || d.all) {
            d.day = true
        }
        delta = null
        if (!(d.all || d.moment || d.weather || d.astro || d.day)) return
        onChange.dispatch(DeltaEvent(Event.CHANGE, d))
    }

    /**
     * A live moment shows the current weather; another moment the forecast interval holding it,
     * and the current weather where the forecast has none. An expired current weather gives way
     * to the forecast for now, marked substituted.
     */
    private fun readWeather() {
        val debugWeather = weatherController.debugWeather
        if (debugWeather != null) {
            weather.setContent(debugWeather)
            return
        }
        val locationWeather = location.weather
        val current = locationWeather.current.weather
        val interval = locationWeather.forecast.findForecastIntervalForGmt(moment.getGmt())
        if (!moment.isLive() && interval != null && weatherController.isWithinLimit(interval.start)) {
            weather.setContent(interval.weather)
        } else if (moment.isLive() && current.have && current.isExpired && interval != null) {
            weather.setContent(interval.weather)
            weather.setSubstituted(true)
        } else {
            weather.setContent(current)
        }
        readPressureTrend()
    }

    /**
     * The pressure trend: the change, hPa an hour, to the forecast's pressure three hours later.
     */
    private fun readPressureTrend() {
        val later = location.weather.forecast.findForecastIntervalForGmt(moment.getGmt() + TREND_SPAN) ?: return
        val pressure = weather.pressure
        val change = later.weather.pressure.value - pressure.value
        if (!change.isNaN()) pressure.trend = change * HOUR / TREND_SPAN
    }

    private fun ensureDelta(): MomentModelDelta = delta ?: MomentModelDelta().also { delta = it }

    fun dispose() {
        moment.onChange.remove(momentListener)
        location.onChange.remove(locationListener)
        location.onWeatherChange.remove(weatherListener)
        onChange.clear()
    }

    override fun toString(): String = "MomentModel($name), moment: $moment"

    private companion object {
        const val HOUR = 3600000f
        const val TREND_SPAN = 3 * 3600000L
    }
}
