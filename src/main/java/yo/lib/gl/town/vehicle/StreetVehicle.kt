/*
 * Drives one vehicle along a street lane: it places the vehicle on a lane, moves it horizontally
 * each tick, turns its wheels, tints its layers for the current light and plays honk and tap
 * sounds. setStreetLocation is the entry point that places the vehicle; it picks depth and
 * direction, registers the vehicle with both streetLife and the lane's street, and applies the
 * first lighting. After that, tickSpeed brings vx toward a target speed and tickMotion moves the
 * vehicle by vx until it passes a border and exits. Sizes given in vector units are multiplied by
 * landscapeView.vectorScale, and for symbol parts also by symbolScale, to get pixels.
 */
package yo.lib.gl.town.vehicle

import app.bridge.BuildFlags
import app.bridge.FloatRange
import util.DirectionUtil
import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import app.sound.SoundInstance
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import kotlin.math.abs

open class StreetVehicle(@JvmField val streetLife: StreetLife, symbolName: String, private val symbolScale: Float = 1f) : Vehicle(streetLife.view, streetLife.actorsSpriteTree.requireDisplayObject(symbolName), symbolScale) {
    /**
     * Unscaled width, either measured from the content in init or set through
     * setVectorIdentityWidth; boundsWidth scales it by scaleX.
     */
    private var identityWidth = Float.NaN
    @JvmField
    var color1 = -1
    @JvmField
    var color2 = -1
    @JvmField
    protected var preferredAcceleration = Float.NaN

    /**
     * Color transform buffers
     */
    @JvmField
    protected var layerTint = ColorTransform.create()
    @JvmField
    protected var light = ColorTransform.create()
    @JvmField
    protected var airLight = ColorTransform.create()
    /**
     * Named child parts found in init; each is null when the symbol has no child of that name, and
     * doUpdateLight then skips it.
     */
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null
    /**
     * Set only by addHeadlight; layoutGroundLight and doUpdateLight do nothing with the headlight
     * while it is null.
     */
    private var headLightMc: DisplayObject? = null
    private var groundLightMask: DisplayObject? = null
    /**
     * Offset of the ground light from the headlight, already scaled to pixels by
     * setVectorGroundLightPoint.
     */
    private var groundLightPoint: MutablePoint? = null
    /**
     * Use this as temp variable for conversions
     */
    private var tempPoint = MutablePoint()
    @JvmField
    var honkSoundNames: Array<String>? = null
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var lane: StreetLane? = null
    /**
     * Released in doDispose and paused or resumed in setPlay.
     */
    private var engineSoundLoop: SoundInstance? = null
    @JvmField
    protected var isDark = false
    /**
     * Pixel range that preferredVx is drawn from when it is still NaN.
     */
    val speedRange: FloatRange

    init {
        // The counter is shared by all instances, so each vehicle gets a different name suffix
        // even when the symbol name is the same.
        name = "${content.name}-${ourInstanceCounter}"
        ourInstanceCounter++
        identityWidth = DisplayUtil.widthOf(content)
        vx = 0f
        projector = streetLife.view.projector
        isZOrderUpdateEnabled = true
        val scale = landscapeView.vectorScale
        val defaultRange = DEFAULT_SPEED_RANGE
        // Example: with vectorScale 2, the default range 0.08 to 0.15 becomes 0.16 to 0.30.
        speedRange = FloatRange(defaultRange.start * scale, defaultRange.end * scale)
        preferredAcceleration = DEFAULT_ACCELERATION * scale
        // This distance pushes leftBorderX and rightBorderX beyond the visible land, so the
        // vehicle exits only after it has moved that far off screen.
        soundFadeDistance = 500 * scale
        body = container.getChildByNameOrNull("body")
        front = container.getChildByNameOrNull("front")
        back = container.getChildByNameOrNull("back")
        colorLayer1 = container.getChildByNameOrNull("colorLayer")
        colorLayer2 = container.getChildByNameOrNull("colorLayer2")
    }

    val boundsWidth: Float
        get() = identityWidth * abs(scaleX)

    /**
     * Moves the ground light mask to the headlight position plus groundLightPoint. It converts
     * that point from this vehicle's space to the mask parent's space through global coordinates.
     * It does nothing unless the headlight, the offset and the mask all exist, and it throws if
     * the mask has no parent.
     */
    private fun layoutGroundLight() {
        val headLightMc = headLightMc ?: return
        val groundLightPoint = groundLightPoint ?: return
        val groundLightMask = groundLightMask ?: return
        val tempPoint = tempPoint
        tempPoint.x = headLightMc.x + groundLightPoint.x
        tempPoint.y = headLightMc.y + groundLightPoint.y
        // tempPoint is reused as both input and output of each conversion, so no new point is
        // allocated on every tick.
        val globalPoint = localToGlobal(tempPoint, tempPoint)
        val localPoint = checkNotNull(groundLightMask.parent).globalToLocal(globalPoint, globalPoint)
        groundLightMask.x = localPoint.x
        groundLightMask.y = localPoint.y
    }

    private fun tapSound() {
        // When tapSoundNames is null, honk gets null and falls back to a random honk sound.
        honk(tapSoundNames?.let { MathUtil.randomElement(it) })
    }

    @Suppress("SameParameterValue")
    protected fun addHeadlight(contentX: Float, contentY: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        val light = streetLife.actorsSpriteTree.requireDisplayObject("HeadLight")
        light.x = contentX * scale
        light.y = contentY * scale
        light.name = "head_light"
        headLightMc = light
        addChild(light)
        var ground = streetLife.actorsSpriteTree.tryGetDisplayObject("GroundHeadLightMask")
        if (ground != null) {
            ground.name = "ground_light_mask"
            ground.alpha = 0.5f
            addChild(ground)
        }
        groundLightMask = ground
    }

    /**
     * Detaches the ground mask, leaves the lane's street and releases the engine loop before the
     * base dispose runs.
     */
    override fun doDispose() {
        groundLightMask?.let {
            it.parent?.removeChild(it)
            groundLightMask = null
        }
        lane?.let {
            it.street.remove(this)
            lane = null
        }
        engineSoundLoop?.let {
            it.onDispose()
            engineSoundLoop = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        readWheels(container)
    }

    override fun doTapSound() = tapSound()

    /**
     * Recomputes every tint from the landscape context. The depth ratio is worldZ divided by the
     * projector's farZ, so worldZ 500 with farZ 1000 gives 0.5. Body parts and the shadow get the
     * plain light transform, while rear lights, the ground mask and the headlight (when it is
     * dark) get the "light" variant.
     */
    override fun doUpdateLight() {
        val context = landscapeView.context
        isDark = context.skyColors.isDark()
        val ambientBrightness = worldZ / landscapeView.projector.farZ
        context.findColorTransform(light, ambientBrightness)
        context.findColorTransform(airLight, ambientBrightness, "light")
        body?.colorTransform = light
        front?.colorTransform = light
        back?.colorTransform = light
        wheel1?.colorTransform = light
        wheel2?.colorTransform = light
        colorLayer1?.let {
            // layerTint is a shared buffer, so each colour layer rebuilds it: its own colour first, then
            // the light.
            ColorTransform.setColor(layerTint, color1)
            ColorTransform.concat(layerTint, light, layerTint)
            it.colorTransform = layerTint
        }
        colorLayer2?.let {
            ColorTransform.setColor(layerTint, color2)
            ColorTransform.concat(layerTint, light, layerTint)
            it.colorTransform = layerTint
        }
        headLightMc?.let {
            // The headlight and the ground light show only while the sky is dark.
            it.visible = isDark
            it.colorTransform = if (isDark) airLight else light
        }
        container.getChildByNameOrNull("rear_light")?.colorTransform = airLight
        container.getChildByNameOrNull("shadow")?.colorTransform = light
        groundLightMask?.let {
            it.visible = isDark
            it.colorTransform = airLight
        }
    }

    override fun isPlay(): Boolean {
        return super.isPlay()
    }

    /**
     * Picks a random preferred speed, but only when none has been set yet.
     */
    open fun randomise() {
        if (preferredVx.isNaN()) {
            preferredVx = MathUtil.randomInRange(speedRange)
        }
    }

    /**
     * Picks a random car street from streetLife.carStreetIndices, taking index floor(random ×
     * size). On a street with exactly two lanes it takes lane 1 or lane 0 with about equal chance;
     * on any other street it takes lane 0. The cast throws if the chosen road is not a CarStreet.
     */
    fun randomiseLane(): StreetLane {
        val index = streetLife.carStreetIndices[(Random2.Default.nextFloat() * streetLife.carStreetIndices.size).toInt()]
        val road = streetLife.roads[index]
        val street = road as CarStreet
        val isLeft = street.lanes.size == 2 && !(Random2.Default.nextFloat() < 0.5)
        return street.lanes[if (isLeft) 1 else 0]
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        engineSoundLoop?.let {
            it.setPaused(!value)
            it.onStop()
        }
    }

    /**
     * Store speed range in pixels
     */
    protected fun setSpeedRange(min: Float, max: Float) {
        val scale = landscapeView.vectorScale
        speedRange.setRange(min * scale, max * scale)
    }

    /**
     * Requires loc.lane to be set, or checkNotNull throws. Placing the vehicle on the lane it
     * already has returns at once, and x, z and direction stay unchanged.
     */
    fun setStreetLocation(loc: StreetLocation) {
        val lane = checkNotNull(loc.lane)
        val x = loc.x
        val anchor = loc.anchor
        val z = loc.z
        if (this.lane === lane) return
        // Before moving to a new lane, the vehicle is unregistered from streetLife and from the
        // old street, so it is never listed twice.
        if (this.lane != null) {
            streetLife.removeActor(this)
            this.lane?.let { it.street.remove(this) }
        }
        this.lane = lane
        if (preferredVx.isNaN()) {
            preferredVx = MathUtil.randomInRange(speedRange)
        }
        val zRand = Random2.Default.nextFloat()
        // A NaN z means a random depth inside the lane. Example: z1 100, z2 200 and zRand 0.25
        // give worldZ 125.
        worldZ = if (z.isNaN()) lane.z1 + (lane.z2 - lane.z1) * zRand else z
        val direction = lane.direction
        // When neither build flag is set and countryTrafficSide is 1, the vehicle runs against the
        // lane's own direction.
        val directionToSet =
                if (!BuildFlags.keepLaneDirection && !BuildFlags.ignoreTrafficSide && streetLife.countryTrafficSide == 1) DirectionUtil.flip(direction)
                else direction
        this.direction = directionToSet
        var screenX = x
        // Anchor 1 with direction 2 starts the vehicle at leftBorderX. Any other anchor-1 or
        // anchor-2 case starts it at rightBorderX. All other anchors use loc.x as given.
        when (anchor) {
            1, 2 -> {
                screenX = if (anchor == 1 && directionToSet == 2) leftBorderX else rightBorderX
            }
        }
        // Subclasses can move the start point through doFindVacantX; the base version returns it
        // unchanged.
        this.screenX = doFindVacantX(screenX)
        // The position has to be final before the ground light is laid out and before the vehicle
        // is registered and lit.
        layoutGroundLight()
        streetLife.addActor(this)
        lane.street.add(this)
        doUpdateLight()
    }

    /**
     * Allocates the point on first use, then stores it in pixels. Example: x 4, vectorScale 2 and
     * symbolScale 1 give 8.
     */
    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        if (groundLightPoint == null) {
            groundLightPoint = MutablePoint()
        }
        val point = checkNotNull(groundLightPoint)
        point.x = x * scale
        point.y = y * scale
    }

    protected fun setVectorIdentityWidth(width: Float) {
        // Replaces the width measured in init with a pixel width computed from vector units.
        identityWidth = width * (landscapeView.vectorScale * symbolScale)
    }

    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    /**
     * Moves by t × vx in the direction given by directionSign, then turns the wheels by the same
     * distance times dxToAngleFactor. Once the vehicle passes the border it is moving toward, it
     * calls exited.
     */
    protected fun tickMotion(t: Float) {
        var dx = t * vx
        val sign = directionSign
        val newX = screenX + dx * sign
        screenX = newX
        dx *= dxToAngleFactor
        // The rotated parts are set only when wheelRadius is set, so dxToAngleFactor is never NaN
        // here.
        wheel1RotatedPart?.let { it.rotation = it.rotation + dx }
        wheel2RotatedPart?.let { it.rotation = it.rotation + dx }
        layoutGroundLight()
        if (sign > 0 && newX > rightBorderX
                || sign < 0 && newX < leftBorderX) {
            exited()
        }
    }

    /**
     * Moves vx towards targetVx with the given acceleration.
     */
    @Suppress("SameParameterValue")
    protected fun tickSpeed(t: Float, targetVx: Float, acceleration: Float) {
        // A NaN target leaves vx unchanged.
        if (targetVx.isNaN()) return
        if (vx == targetVx) return
        var dvx = acceleration * if (vx < targetVx) t else -t
        // The step is kept only if the target is still ahead after it; otherwise vx snaps to the
        // target. Example: vx 0.1, target 0.15, acceleration 0.0001. With t 100, dvx is 0.01 and
        // vx becomes 0.11. With t 1000, dvx of 0.1 would reach 0.2, so vx becomes 0.15.
        if ((targetVx - (vx + dvx)) * dvx > 0) {
            vx += dvx
        } else {
            vx = targetVx
        }
    }

    fun honk(soundName: String?, vol: Float) {
        // An explicit name wins; otherwise a random honk name is used. With neither, no sound
        // plays.
        val honkSoundName = soundName ?: honkSoundNames?.let { MathUtil.randomElement(it) } ?: return
        startSound(honkSoundName, vol)
    }

    protected fun honk(soundName: String? = null) {
        honk(soundName, 1f)
    }

    /**
     * Random place on random car lane
     */
    @JvmOverloads
    fun randomiseLocation(onStreet: Boolean, lane: StreetLane? = null) {
        val location = StreetLocation()
        location.lane = lane ?: randomiseLane()
        if (onStreet) {
            location.anchor = 1
        } else {
            location.x = leftBorderX + (rightBorderX - leftBorderX) * Random2.Default.nextFloat()
        }
        setStreetLocation(location)
    }

    companion object {
        protected val DEFAULT_SPEED_RANGE = FloatRange(0.08f, 0.15f)
        protected const val DEFAULT_ACCELERATION = 0.0001f
        /**
         * Shared by all StreetVehicle instances and only ever incremented.
         */
        private var ourInstanceCounter = 0
    }
}
