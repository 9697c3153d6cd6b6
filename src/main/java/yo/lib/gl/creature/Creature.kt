/*
 * Base for animated landscape actors. Each creature owns a CreatureBody; the body's animation time
 * scale is derived from speed, animationXSpeed, the absolute scale and BuildFlags.timeScale.
 * Velocity vx and vz follow speed, zScale and direction. The body's colour transform is relit from
 * its depth whenever the landscape context reports a light change. body must be assigned before
 * scale or speed change or disposal, because those paths read the lateinit _body. The context
 * listener is added in doAdded and removed in doRemoved.
 */
package yo.lib.gl.creature

import app.bridge.BuildFlags
import log.Log2
import kotlin.math.abs
import landscape2.ChangeFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.weather.MomentWeather

abstract class Creature(creatureContext: CreatureEnvironment)
  : LandscapeActor(checkNotNull(creatureContext.landscapeView), DisplayObjectContainer()) {
    companion object {
        @JvmField
        var ourNameCounter = 0
    }

    protected var tempPoint = MutablePoint()
    protected lateinit var _body: CreatureBody

    @JvmField
    var profileProjection = false

    @JvmField
    var vectorScale = 0f

    var speed = 1f
        set(value) {
            if (field == value) return
            field = value
            updateTimeScale()
        }

    var preferredSpeed = Float.NaN

    @JvmField
    var targetSpeed = Float.NaN

    @JvmField
    var acceleration = Float.NaN

    /**
     * Use to adjust speed of animation playback specific to an animator
     */
    @JvmField
    var animationXSpeed = 1f

    /**
     * Use to adjust speed of animation playback specific to an animator
     */
    @JvmField
    var animationZSpeed = 1f

    var identityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            // Pushes the value into scale, so the creature is resized to its identity scale.
            scale = value
        }

    /**
     * Whether the creature may be dragged up; the drag script cancels itself otherwise
     */
    var canDragUp = true

    /**
     * Whether dragging also moves the creature horizontally
     */
    var canDragHorizontally = false

    /**
     * Parachute pivot point, created lazily by doParachutePivotPoint()
     */
    val parachutePivotPoint: MutablePoint by lazy { doParachutePivotPoint() }

    var isParachuteOpen = false
        set(value) {
            if (field == value) return
            field = value
            doParachuteSwitch(value)
        }

    private val onArmatureChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            doArmatureChange()
        }
    }
    @JvmField
    protected var testWeather: MomentWeather? = null
    private val handleLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLandscapeContextChange(value as DeltaEvent)
        }
    }

    init {
        isInteractive = true
        // The projector is copied only when the landscape view has one; otherwise it is left
        // unset.
        if (landscapeView.hasProjector) projector = landscapeView.projector
        if (creatureContext.weather != null) {
            testWeather = creatureContext.weather
        }
        isZOrderUpdateEnabled = true
        toDisposeOnExit = false
    }

    private fun updateTimeScale() {
        val abs = abs(scale)
        // Example: speed 2, animationXSpeed 1, scale -0.5, BuildFlags.timeScale 1 gives 2 * 1 /
        // 0.5 / 1 = 4. abs gives a mirrored negative scale the same rate.
        val v = speed * animationXSpeed / abs / BuildFlags.timeScale
        _body.setTimeScale(v)
    }


    override fun doAdded() {
        super.doAdded()
        // Paired with the removal in doRemoved, so only creatures on stage react to context
        // changes.
        landscapeView.context.changeEvent.add(handleLandscapeContextChange)
        autoSizeAndHitArea()
        if (width < 1) Log2.i("width < 1")
        updateLight()
    }

    override fun doDispose() {
        _body.dispose()
        // Detaches this creature's armature listener from the disposed body.
        _body.onArmatureChange.remove(onArmatureChange)
        val parent: DisplayObjectContainer? = parent
        parent?.removeChild(this)
        val script: Script? = script
        if (script != null) {
            // A running script is cancelled before it is dropped; a stopped one is simply dropped.
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        super.doDispose()
    }

    open fun doParachutePivotPoint(): MutablePoint {
        return MutablePoint(0f, 0f)
    }

    override fun doRemoved() {
        landscapeView.context.changeEvent.remove(handleLandscapeContextChange)
        super.doRemoved()
    }

    var body: CreatureBody
        get() = _body
        set(value) {
            this._body = value
            // Armature changes of the new body now reach doArmatureChange.
            value.onArmatureChange.add(onArmatureChange)
        }

    override fun setDirection(value: Int) {
        super.setDirection(value)
        // Only vz depends on direction here; vx is left as it is.
        updateZSpeed()
    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    protected open fun onLandscapeContextChange(e: DeltaEvent) {
        if (isDisposed) return
        val c = e.value as ChangeFlags
        // Light is recomputed only when the change flags say everything changed or the light
        // changed.
        if (c.allChanged || c.lightChanged) {
            updateLight()
        }
    }

    protected open fun doArmatureChange() {

    }

    protected open fun doParachuteSwitch(value: Boolean) {

    }

    protected fun updateLight() {
        if (!landscapeView.hasProjector) return
        // Example: worldZ 50 with farZ 200 gives 0.25, the depth used to pick the colour
        // transform.
        val zRatio = worldZ / landscapeView.projector.farZ
        val t = _body.display.requestColorTransform()
        landscapeView.context.findColorTransform(t, zRatio)
        _body.display.applyColorTransform()
    }

    fun updateXSpeed() {
        // Example: speed 2, zScale 0.5 and directionSign -1 give vx = -1.
        vx = speed * zScale * directionSign
    }

    fun updateZSpeed() {
        // Example: speed 1, animationXSpeed 2, animationZSpeed 4 and directionSign 1 give vz =
        // 0.5.
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }
}
