package yo.lib.mp.gl.sound

import app.sound.SoundFactory
import app.sound.SoundManager
import app.sound.SoundPool2
import landscape2.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timing.Ticker.EventQueue

/**
 * What the sound controllers of a landscape share: the sound pool, the play state, the timed
 * event queue (advanced by the renderer's ticks while playing) and the weather and sun figures
 * that decide which sounds play.
 */
class SoundContext(val soundManager: SoundManager, val landscapeContext: LandscapeContext) {
    val pool: SoundPool2 = SoundFactory.createSoundPool(soundManager)
    private val pools = ArrayList<SoundPool2>()
    var eventQueue: EventQueue? = null
    var isPlay = false
        private set
    var isDisposed = false
        private set

    /**
     * Degrees above the horizon; NaN before the first update.
     */
    var sunElevation = Double.NaN
        private set
    var isSunRising = false
        private set

    /**
     * "light", "regular", "heavy"… while it rains, else null.
     */
    var rainIntensity: String? = null
        private set

    /**
     * Degrees Celsius; NaN when the weather gives none.
     */
    var temperature = Float.NaN
        private set
    var windSpeed = 0f
        private set

    private val tickListener = EventListener<Event> {
        eventQueue?.advance(landscapeContext.renderer.ticker.delta)
    }

    init {
        pools.add(pool)
    }

    fun addPool(value: SoundPool2) {
        pools.add(value)
        value.setMuted(isMuted())
    }

    /**
     * Silent while not playing or while the global volume is zero.
     */
    fun isMuted(): Boolean = !isPlay || soundManager.getVolume() == 0f

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        val ticker = landscapeContext.renderer.ticker
        if (value) ticker.onTick.add(tickListener) else ticker.onTick.remove(tickListener)
        for (p in pools) p.setMuted(isMuted())
    }

    /**
     * Reads the sun and the weather of the landscape's moment.
     */
    fun update() {
        val momentModel = landscapeContext.momentModel
        val elevation = momentModel.astro.getSunMoonState().sun.elevation
        // Before noon the sun climbs.
        isSunRising = momentModel.moment.getLocalRealHour() < 12f
        sunElevation = elevation
        val weather = momentModel.weather
        val precipitation = weather.sky.precipitation
        rainIntensity = if (precipitation.isRain()) precipitation.intensity ?: "regular" else null
        temperature = weather.temperature.value
        windSpeed = landscapeContext.getWindSpeed()
    }

    fun dispose() {
        setPlay(false)
        isDisposed = true
        for (p in pools) p.dispose()
        pools.clear()
    }
}
