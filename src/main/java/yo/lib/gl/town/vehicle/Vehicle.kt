/*
 * Base for tappable landscape vehicles. It tracks a numeric state and reports every assignment
 * through onStateChange, finds the wheel parts, and keeps the lighting current. doStageAdded
 * subscribes to landscape context changes and relights, and doStageRemoved unsubscribes. A tap
 * plays the subclass's tap sound. startSound pans each sound by the vehicle's horizontal screen
 * position.
 */
package yo.lib.gl.town.vehicle

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Vehicle(landscapeView: LandscapeView, dob: DisplayObject, private val symbolScale: Float = 1f) : LandscapeActor(landscapeView, dob) {
    /**
     * True between a touch action 0 and the next action 1 in doMotion.
     */
    protected var pressed = false
    /**
     * Margin beyond the land's width that sets leftBorderX and rightBorderX.
     */
    var soundFadeDistance = 0f
        protected set
    @JvmField
    protected var wheel1: DisplayObject? = null
    /**
     * Part that tickMotion rotates: either the wheel itself or its "rotatedPart" child.
     */
    protected var wheel1RotatedPart: DisplayObject? = null
    @JvmField
    protected var wheel2: DisplayObject? = null
    protected var wheel2RotatedPart: DisplayObject? = null
    @JvmField
    var onStateChange = Signal()

    /**
     * when movement towards specific direction
     */
    @JvmField
    var preferredVx = Float.NaN
    var preferredAx = Float.NaN
    /**
     * in pixels
     */
    protected var wheelRadius = Float.NaN
        set(value) {
            if (value.isNaN()) {
                field = Float.NaN
                dxToAngleFactor = Float.NaN
            } else {
                field = value * (landscapeView.vectorScale * symbolScale)
                dxToAngleFactor = 1 / field
            }
        }

    protected var dxToAngleFactor = 0f
    /**
     * start sets 0, stop sets 1 and doExited sets 2. Every assignment dispatches an event, even
     * when the value does not change.
     */
    open var state = 1
        set(value) {
            val oldValue = field
            field = value
            onStateChange.dispatch(VehicleStateChangeEvent(this, value, oldValue))
        }
    private val volumeSpaceFactor = 1f

    init {
        isInteractive = true
    }

    /**
     * wheelRadius must be set before this runs; otherwise no rotated parts are assigned and the
     * wheels never turn.
     */
    protected fun readWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (!wheelRadius.isNaN()) {
            wheel1RotatedPart = wheel1
            // A wheel that is a non-empty container turns only its child named "rotatedPart"; that
            // child is null when there is no child of that name.
            if (wheel1 is DisplayObjectContainer) {
                if ((wheel1 as DisplayObjectContainer).children.size != 0) {
                    wheel1RotatedPart = (wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
                }
            }
            wheel2RotatedPart = wheel2
            if (wheel2 is DisplayObjectContainer) {
                if ((wheel2 as DisplayObjectContainer).children.size != 0) wheel2RotatedPart = (wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
        }
    }

    /**
     * When player tap
     */
    override fun doMotion(e: PixiEvent) {
        super.doMotion(e)
        e.propagationStopped = true
        when (e.action) {
            0 -> {
                pressed = true
                doTapDown()
            }
            1 -> {
                pressed = false
                if (isDragged()) return
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.changeEvent.add2(onLandscapeContextChange)
        // Subclasses can prepare parts here, before the first lighting pass.
        doStageAddedBeforeLight()
        updateLight()
    }

    override fun doStageRemoved() {
        // Unsubscribes before the base class detaches, so no context change reaches a vehicle that
        // is off stage.
        context.changeEvent.remove2(onLandscapeContextChange)
        super.doStageRemoved()
    }

    /**
     * When we tap on an item
     */
    override fun doTap(e: PixiEvent) {
        doTapSound()
    }

    /**
     * Listens to landscape context changes
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val d = (e as DeltaEvent).value as LandscapeContextDelta
            doLandscapeContextChange(d)
        }
    }

    /**
     * Called when the vehicle is tapped
     */
    protected open fun doTapSound() {}
    protected open fun doStageAddedBeforeLight() {}
    protected open fun doTapDown() {}

    /**
     * Update light of this car object.
     */
    protected open fun doUpdateLight() {
        val d = worldZ / landscapeView.projector.farZ
        val v = content.requestColorTransform()
        context.findColorTransform(v, d)
        content.applyColorTransform()
    }

    open fun start() {
        // Leaves the state alone when it is already 0, so no repeated event is sent.
        if (state == 0) return
        state = 0
    }

    protected open fun stop() {
        vx = 0f
        state = 1
    }

    override fun doExited() {
        state = 2
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Lighting is recomputed only when everything changed or the light changed.
        if (delta.allChanged || delta.lightChanged) {
            doUpdateLight()
        }
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    /**
     * Play an instant sound
     */
    @Suppress("SameParameterValue")
    fun startSound(name: String, volFactor: Float = 1f) {
        val localName = if (name.contains("/")) name else "yolib/" + name
        val imp = checkNotNull(landscapeView.context.soundPool)
        val vol = volFactor * volumeSpaceFactor * .2f
        val screenPosition = screenX / landscapeView.landWidth
        val position = screenPosition * 2 - 1
        imp.playSound(localName, vol, position)
    }

    val leftBorderX: Float
        get() = -soundFadeDistance

    val rightBorderX: Float
        get() = landscapeView.landWidth + soundFadeDistance
}
