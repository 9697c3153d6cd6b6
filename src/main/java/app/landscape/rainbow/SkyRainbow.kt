/*
 * Fades a rainbow arc in and out of the sky. Each validation seeds a generator from the current
 * hour and location, so the same place and hour give the same roll. The rainbow shows when that
 * roll is under 0.1, weather is known and between 5 and 25 degrees, and precipitation is found.
 * The arc is created lazily and placed with a random radius and offset. Its alpha follows fade
 * intensity, sun elevation, overcast and fog, while a ticker listener registered only during a
 * fade moves the intensity between 0 and 1.
 */
package app.landscape.rainbow

import time.TimeUtils
import skyview.Sky
import skyview.SkyLayer
import app.tutorial.factory.GuideFactory
import app.weather.landscape.WeatherStage
import math.FloatUtils
import rand.Random2
import rand.seededRandom
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import sky.SkyModelDelta
import yo.lib.mp.model.location.LocationId
import kotlin.math.PI
import kotlin.math.acos

/**
 * Sky layer that shows a rainbow on some warm days with precipitation, picked pseudo-randomly
 * per location and hour.
 */
class SkyRainbow(sky: Sky) : SkyLayer(sky) {
    private var rainbowBox: RainbowShape? = null
    private var yOffset = 0f
    private var maxAlpha = 1f
    private var lastDay: Long = 0
    private var hasPrecipitation = false
    private var active = false
    private var intensity = 0f
    private var listening = false
    private lateinit var randomGenerator: Random2

    /**
     * Precipitation in live current weather answers true at once. Otherwise forecast points are
     * scanned from the one covering sunrise to the one covering sunset, inclusive. For example,
     * indices 3 and 5 check points 3, 4 and 5; a missing start index becomes 0, and a missing end
     * index (-1) scans nothing.
     */
    private fun hasPrecipitationNow(): Boolean {
        val weather = landscape.getLocation().weather
        val current = weather.current
        if (landscape.moment.isLive && current.weather.have) {
            if ( current.weather.sky.precipitation.isPrecipitation()) return true
        }

        val forecast = weather.forecast
        if (!forecast.have()) return false

        val sunriseSunset = landscape.momentModel.day.sunRiseSetTime
        val rise = sunriseSunset.sunriseTime
        val sunset = sunriseSunset.sunsetTime
        val moment = landscape.moment
        val timeZone = moment.timeZone
        var tmpDate = rise
        val start = TimeUtils.shiftToZone(tmpDate, timeZone)
        tmpDate = sunset
        val end = TimeUtils.shiftToZone(tmpDate, timeZone)
        val points = forecast.forecastIntervals
        var i = forecast.findForecastPointIndexForGmt(start)
        if (i == -1) i = 0
        val lastIndex = forecast.findForecastPointIndexForGmt(end) + 1
        while (i < lastIndex) {
            val point = points[i++]
            if (point.weather.sky.precipitation.isPrecipitation()) {
                return true
            }
        }
        return false
    }

    private val tickListener = object : EventListener<Event> {

        override fun onEvent(e: Event?) {
            val ticker = landscape.renderer.ticker
            val delta = ticker.delta
            var done = false
            if (active) {
                // Intensity moves 0.001 per unit of ticker delta, so a full fade takes 1000 units.
                intensity += delta * 0.001f
                if (intensity > 1) {
                    intensity = 1f
                    done = true
                }
            } else {
                intensity -= delta * 0.001f
                if (intensity < 0) {
                    intensity = 0f
                    checkNotNull(rainbowBox).isVisible = false
                    done = true
                }
            }
            updateAlpha()
            if (done) {
                listening = false
                // The listener removes itself once the fade ends, and clearing listening lets
                // setActive register it again.
                landscape.renderer.ticker.tickEvent.remove(this)
            }
        }
    }

    private fun layoutRainbow(shape: RainbowShape) {
        val random = Random2.Default
        // The radius falls in 350..550, and the centre shifts up to 60% of the layer width left or
        // right of the middle.
        val radius = 350f + 200f * random.nextFloat()

        var horizontalPosition = (random.nextFloat() * 0.6).toFloat()
        if (random.nextFloat() < 0.5) {
            horizontalPosition = -horizontalPosition
        }

        val cx = width * horizontalPosition

        // The top of the arc rises a fixed height above the layer bottom
        val yOffset = radius - 198.0829f
        // The circle centre sits yOffset below the layer bottom, and both ends are trimmed by
        // asin(yOffset/radius). For example, radius 350 gives yOffset ≈ 151.9, an angle ≈ 0.449
        // rad and angles ≈ -2.69 to -0.449.
        val angle = (PI / 2 - acos(yOffset / radius)).toFloat()

        val angleLeft = -PI.toFloat() + angle
        val angleRight = -angle

        shape.radius = radius
        shape.setAngles(angleLeft, angleRight)
        shape.width = 120f
        shape.x = (width / 2) + cx

        this.yOffset = yOffset + 0f
        maxAlpha = 0.2333855f
        updateAlpha()
    }

    private fun setActive(value: Boolean) {
        // Turning on shows the arc at once, while turning off leaves the fade-out to hide it.
        if (active == value) return
        active = value
        if (value) {
            checkNotNull(rainbowBox).isVisible = true
        }
        if (!listening) {
            listening = true
            this.landscape.renderer.ticker.tickEvent.add(tickListener)
            updateAlpha()
        }
    }

    override fun doContentVisible(contentVisible: Boolean) {
        if (contentVisible) {
            updatePrecipitation()
            invalidate()
        }
    }

    private fun updatePrecipitation() {
        hasPrecipitation = hasPrecipitationNow()
    }

    private fun updateAlpha() {
        val rainbow = checkNotNull(rainbowBox)
        rainbow.y = (height + yOffset).toFloat()
        val sunMoonState = landscape.getAstro().sunMoonState
        val sunElevation = sunMoonState.sun.elevation

        val cloudFactor = 1 - landscape.getWeather().sky.overcastTransitionPhase
        val fogFactor = 1 - landscape.fog.computeFogAmount(1500f)

        val elevationFactor = FloatUtils.interpolate(sunElevation.toFloat(), 5f, 10f, 0f, 1f)
        // The factors multiply. For example, intensity 0.5 with no overcast, no fog and a full
        // elevation factor gives 0.5 times maxAlpha.
        rainbow.alpha = intensity * maxAlpha * elevationFactor * cloudFactor * fogFactor
    }

    override fun onDelta(e: DeltaEvent) {
        val delta = e.value as SkyModelDelta
        val landscapeChanged = delta.landscapeChanged
        if (!landscapeChanged && delta.landscapeDelta == null && !delta.modelChanged) return

        if (landscapeChanged) {
            val landscapeDelta = delta.landscapeDelta
            if (landscapeDelta != null) {
                if (landscapeDelta.allChanged || landscapeDelta.weatherChanged)
                    // Only weather or full changes can alter precipitation; other changes just
                    // revalidate.
                    updatePrecipitation()
            }

        }
        invalidate()
    }

    override fun doValidate() {
        val skyModel = this.model
        val moment = landscape.moment
        val time = moment.localTime

        var rainbow : RainbowShape?
        val showRainbow = skyModel.isNight
                && isContentVisible
                && landscape.visible

        var isCloudy = false

        // Hiding here skips the fade and resets active, so the next qualifying validation fades in
        // again.
        if (!showRainbow) {
            rainbowBox?.let {
                it.isVisible = false
                active = false
            }
            return
        }

        // Hours since epoch plus the numeric location id form the seed, so the roll stays fixed
        // within an hour and changes with the hour and the location.
        var hash = landscape.momentModel.moment.gmt / 3600000L
        val locationId = checkNotNull(landscape.getLocation().resolvedId)
        val longLocationId = LocationId.getLong(locationId)
        if (TimeUtils.isUndefined(longLocationId)) {
            error("Unexpected locationId, not a long, id=$locationId")
        }
        hash += longLocationId
        val seed = hash * 1111151
        randomGenerator = seededRandom(seed)
        val chance = randomGenerator.nextFloat()
        val weather = landscape.getWeather()
        val temperature = weather.temperature.value
        val defined = weather.have
        if (defined && temperature in 5f..25f && hasPrecipitation && landscape.visible && chance < 0.1f) {
            isCloudy = true
        }

        rainbow = rainbowBox
        // The arc is created on the first validation that wants it and reused afterwards.
        if (isCloudy && rainbow == null) {
            name = "RainbowBox"
            val texture = WeatherStage.getInstance().textures.rainbowTextureTask.requireContainer()
            rainbow = GuideFactory.createDigitalGuide(texture)
            rainbowBox = rainbow
            addChild(rainbow)
        }

        if ( rainbow == null ) return

        setActive(isCloudy)

        // isVisible is false after a finished fade-out, so layout and alpha are skipped until the
        // rainbow is activated again.
        if (!rainbow.isVisible) return

        // Layout runs when lastDay is undefined or, for a non-live moment, whenever localTime
        // differs from the stored value.
        val dayChanged = TimeUtils.isUndefined(lastDay) || !moment.isLive && lastDay != time
        if (dayChanged) {
            // do once for a day
            lastDay = time
            layoutRainbow(rainbow)
        }

        updateAlpha()
    }

    override fun doDispose() {
        // Drops the tick listener if a fade is still running, so the ticker keeps no reference to
        // this layer.
        if (listening) {
            listening = false
            landscape.renderer.ticker.tickEvent.remove(tickListener)
        }
        super.doDispose()
    }

    companion object {}
}
