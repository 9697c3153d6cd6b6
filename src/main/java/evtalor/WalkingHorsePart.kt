package evtalor

import app.horse.HorseActor
import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.SharedColorTransform
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * One horse of [EvtaLorPart]: it walks across its [HorseArea] from one end to the other and is
 * taken away by its host at the far end.
 */
class WalkingHorsePart(
    private val host: EvtaLorPart,
    private val area: HorseArea,
    role: Int,
    frames: Array<MovieClip>,
    name: String
) : LandscapePart() {
    val actor = HorseActor(role, frames)
    var horseName: String? = null
        private set
    private var color = 0xffffff
    private var speedScale = 1f
    private var isWalking = false

    init {
        this.name = name
        area.hold()
    }

    fun getArea(): HorseArea = area

    fun setHorseName(name: String) {
        horseName = name
    }

    fun setColor(color: Int) {
        this.color = color
        if (isAttached) updateLight()
    }

    fun setSpeedScale(scale: Float) {
        speedScale = scale
    }

    /**
     * Stands the horse, head down, at the start of its area, facing the far end.
     */
    fun prepare() {
        val from = area.first * vectorScale
        val to = area.last * vectorScale
        actor.direction = if (to >= from) 2 else 1
        actor.setWorldX(from)
        actor.trackStack.selectTrackByName("head_down")
    }

    /**
     * Sets the prepared horse walking.
     */
    fun begin() {
        isWalking = true
        actor.trackStack.selectTrackByName("walk")
    }

    fun walk() {
        prepare()
        begin()
    }

    override fun doAttachDob() {
        dob = actor
        createdDob = actor
        requireParent().container.addChild(actor)
        updateLight()
        context.renderer.ticker.tickSignal.add(tickListener)
    }

    override fun doDetach() {
        context.renderer.ticker.tickSignal.remove(tickListener)
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) updateLight()
    }

    private fun updateLight() {
        val ct = actor.content.requestColorTransform()
        ColorTransform.setColor(ct, color)
        val fs = SharedColorTransform.obtain().values
        context.findColorTransform(fs, getDistanceOrDefault())
        ColorTransform.multiply(ct, fs)
        actor.content.applyColorTransform()
    }

    private fun getDistanceOrDefault(): Float = if (distance.isNaN()) 1000f else distance

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The ticker's time is the frame's delta (ms), as the actor's tick takes it.
            val dt = context.renderer.ticker.time
            actor.tick(dt)
            if (!isWalking || !isPlay()) return
            // A walking horse covers 20 vector units a second before the speed scale.
            val step = WALK_SPEED * speedScale * vectorScale * dt / 1000f
            actor.setWorldX(actor.getWorldX() + step * actor.getDirectionSign())
            val end = area.last * vectorScale
            val past = if (actor.getDirectionSign() > 0) actor.getWorldX() >= end else actor.getWorldX() <= end
            if (past) {
                isWalking = false
                host.removeHorsePart(this@WalkingHorsePart)
            }
        }
    }

    companion object {
        private const val WALK_SPEED = 20f
    }
}
