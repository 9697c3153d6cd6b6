/*
 * Shows chimney smoke for a house and switches its emission on and off as a fire schedule says.
 * doStart must run before doAttach, because it builds the FireMonitor from the event list and
 * creates the Smoke that the other methods use. The FireMonitor is fed three random on/off windows
 * unless setEvents came first. update pushes the local hour, the temperature and the colour
 * transform into the Smoke, and validateLife then decides emission. The monitor's change event,
 * play changes and context changes all end in validateLife, which starts or stops emission only
 * when the wanted state differs from smoke.play.
 */
package yo.lib.gl.stage.landscape.parts

import yo.lib.gl.effects.smoke.Smoke
import random.MathUtil
import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.gl.effects.smoke.FireEvent
import yo.lib.gl.effects.smoke.FireMonitor
import app.bridge.BuildFlags
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseSmokePart @JvmOverloads constructor(distance: Float, manifestId: String = "smoke") : LandscapePart(manifestId) {
    private lateinit var events: List<FireEvent>
    private lateinit var fireMonitor: FireMonitor
    lateinit var smoke: Smoke
    private var x = 0f
    private var y = 0f
    /**
     * Subscribed on attach and removed on detach, so fire schedule changes only reach a part that
     * is on stage.
     */
    private val onFireChange = object : EventListener<FireEvent?> {
        override fun onEvent(value: FireEvent?) {
            validateLife()
        }
    }

    init {
        this.distance = distance
    }

    /**
     * Smoke lives only while the part is playing and the monitor state is "on". The debug flags
     * force it on regardless, so in debug builds smoke is always shown.
     */
    private fun checkLife(): Boolean {
        if (this.isPlay()) {
            if (this@HouseSmokePart.fireMonitor.state == "on") {
                return true
            }
        }
        if (DEBUG || BuildFlags.debug) {
            return true
        } else {
            return false
        }
    }

    /**
     * Builds three windows, each an "on" event and a later "off" event. Every finish is at least
     * 0.5 after its start, for example start 8.2 gives a finish between 8.7 and 10. The windows
     * fall in 7–10, 13–16 and 17–23.
     */
    private fun randomiseEvents() {
        val events = ArrayList<FireEvent>()
        val start = MathUtil.randomBetween(7f, 9f)
        val finish = MathUtil.randomBetween(start+0.5f, 10f)
        events.add(FireEvent(start, "on"))
        events.add(FireEvent(finish, "off"))
        val start1 = MathUtil.randomBetween(13f, 15f)
        val finish1 = MathUtil.randomBetween(start1+0.5f, 16f)
        events.add(FireEvent(start1, "on"))
        events.add(FireEvent(finish1, "off"))
        val start2 = MathUtil.randomBetween(17f, 21f)
        val finish2 = MathUtil.randomBetween(0.5f+start2, 23f)
        events.add(FireEvent(start2, "on"))
        events.add(FireEvent(finish2, "off"))
        this.events = events
    }

    private fun update() {
        val st = context.moment.getLocalRealHour()
        // A NaN hour falls back to 0 so the Smoke never receives NaN.
        var t = if (st.isNaN()) 0f else st
        val temper = this.context.getWeather().temperature.value
        // DEBUG forces -20; otherwise a NaN temperature becomes 10.
        var temperature = if (DEBUG) -20.0f else if (temper.isNaN()) 10f else temper
        this.smoke.setTemperature(temperature)
        this.updateLight()
        // The time is set only when it differs, which skips redundant updates on the Smoke.
        if (this@HouseSmokePart.smoke.getTime() != t) {
            this@HouseSmokePart.smoke.setTime(t)
        }
        this.validateLife()
    }

    private fun updateLight() {
        val transform = this.smoke.requestColorTransform()
        this.context.findColorTransform(transform, this.distance)
        this.smoke.applyColorTransform()
    }

    /**
     * Acts only on a change of state, so repeated calls with the same result leave emission
     * untouched. smoke.play records the last decision.
     */
    private fun validateLife() {
        val live = this.checkLife()
        if (this@HouseSmokePart.smoke.play == live) return
        if (!live) {
            this@HouseSmokePart.smoke.stopEmitting()
        }

        if (live) {
            this@HouseSmokePart.smoke.startEmitting()
        }
        this.smoke.play = live
    }

    override fun doAttach() {
        this.container.addChild(this.smoke)
        this.fireMonitor.event.add(onFireChange)
        update()
    }

    override fun doDetach() {
        this.container.removeChild(this.smoke)
        this.fireMonitor.event.remove(onFireChange)
    }

    /**
     * The lateinit fireMonitor and smoke exist only after doStart, so a part that never started
     * has nothing to dispose.
     */
    override fun doDispose() {
        if (!this.isStarted) return
        this.fireMonitor.dispose()
        this.smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A full or weather change takes the whole update, which already includes the light step.
        // Only a pure light change uses the cheaper updateLight.
        if (delta.allChanged || delta.weatherChanged) {
            update()
            return
        }
        if (delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        validateLife()
    }

    override fun doStart() {
        if (!this@HouseSmokePart::events.isInitialized) {
            randomiseEvents()
        }
        val fireMonitor = FireMonitor()
        this.fireMonitor = fireMonitor
        // The monitor takes the event list and the moment, and from these it derives its
        // "on"/"off" state.
        fireMonitor.setEvents(this.events)
        fireMonitor.setMoment(this.context.momentModel.moment)
        // Without the shared art (not loaded) the smoke has no puffs to show.
        val share = getYostage().textures.let { it.repoTask; it.landscapeShareTask } as? SpriteTreeDiskLoadTask
        // If the share task is not a SpriteTreeDiskLoadTask, or it has no sprite tree, the Smoke
        // gets an empty texture array.
        val textures = share?.spriteTree?.getTextures("Puff2") ?: emptyArray()
        this.smoke = Smoke(textures)
        // autoPlay is off so that emission is driven only by validateLife.
        this.smoke.autoPlay = false
        val scale = this.vectorScale
        this.smoke.setX(this.x * scale)
        this.smoke.setY(this.y * scale)
    }

    fun setEvents(events: List<FireEvent>) {
        this.events = events
    }

    /**
     * Before attach the coordinates are only stored, and doStart scales them by vectorScale. While
     * attached they are applied at once.
     */
    fun setLocation(x: Float, y: Float) {
        this.x = x
        this.y = y
        if (this.isAttached) {
            val scale = this.vectorScale
            this.smoke.setX(x * scale)
            this.smoke.setY(y * scale)
        }
    }

    companion object {
        var DEBUG = false
        private const val DEFAULT_TEMPERATURE = 10.0f

        @JvmStatic
        fun add(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            // In low-detail mode no smoke part is created at all.
            if (Landscape.isLowDetail()) {
                return
            }
            val part = HouseSmokePart(distance)
            part.setLocation(x, y)
            parent.add(part)
        }
    }

}
