/*
 * Places a flock of Sheep in a polygonal area and moves a shared square, pivotRect, across it from
 * one random target to the next. Each sheep picks its own targets inside that square, so the flock
 * drifts as a group. populate() builds the square and the sheep, the ticker listener moves the
 * square, and reflectLight tints every sheep from the square's depth and the sun elevation.
 * actorFactory, projector and area.outline must be set before populate().
 */
package yo.lib.gl.effects.sheep

import java.util.ArrayList

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Rect2

import projection.Projector

import yo.lib.mp.gl.landscape.core.Landscape

import landscape2.ChangeFlags as LandscapeContextDelta
import math.FloatUtils

class SheepFlock(val landscape: Landscape, val container: DisplayObjectContainer, val area: SheepArea) {

    lateinit var actorFactory: ActorFactory
    var projector: Projector? = null

    interface ActorFactory {
        fun create(): Sheep
    }

    private fun createActor(): Sheep = actorFactory.create()


    private var stepProgress = 0f
    private var stepLength = 0f
    private var stepDx = 0f
    private var stepDy = 0f
    private var speed = 0f

    var vectorScale = 1f

    private val colorTransform = ColorTransform.create()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val delta = (e as DeltaEvent).value as LandscapeContextDelta
            if (delta.allChanged || delta.lightChanged) reflectLight()
        }
    }

    fun dispose() {
        val n = sheeps.size
        for (i in 0 until n) {
            sheeps[i].dispose()
        }
        sheeps.clear()
        landscape.context.changeEvent.remove(onLandscapeContextChange)
        landscape.context.renderer.ticker.onTick.remove(tick)
    }

    private val sheeps = ArrayList<Sheep>()

    fun populate(n: Int) {
        // Allowed only once, and n must be at least 1 because a random sheep is recoloured below.
        // The square is 100 × vectorScale on a side, centred on a random point of the area.
        if (sheeps.size != 0) throw Error("Sheep.populate() called for the second time")

        val point = randomisePointInsideArea(null)
        val size = 100f*vectorScale
        pivotRect.width = size
        pivotRect.height = size
        pivotRect.x = point.x - pivotRect.width / 2
        pivotRect.y = point.y - pivotRect.height / 2

        for (i in 0 until n) {
            val ldo = createActor()
            container.addChild(ldo)
            sheeps.add(ldo)
            val p = randomisePointInsideArea(pivotRect)
            ldo.screenX = p.x
            ldo.worldZ = checkNotNull(ldo.projector).toZ(p.y)
            ldo.updateZOrder()
            ldo.start()
        }
        // Goes through the Sheep color setter, so one random sheep gets darker wool.
        sheeps[(sheeps.size * Math.random()).toInt()].color = 0x555555
        startNextStep()
        reflectLight()
    }

    private fun onStepFinish() {
        speed = 0f
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private val TICK_STEP = 0.001f

    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Advances progress by deltaMs × speed and moves the square by the same fraction of
            // the step vector. For example, a 200-unit step at speed 0.001 takes 200000 ms.
            val delta = landscape.context.renderer.ticker.deltaMs * speed
            stepProgress += delta
            if (stepProgress > stepLength) {
                onStepFinish()
            } else {
                val deltaProgress = delta / stepLength
                pivotRect.x += stepDx * deltaProgress
                pivotRect.y += stepDy * deltaProgress
            }
        }
    }

    val pivotRect = Rect2()

    private fun startNextStep() {
        val x0 = pivotRect.x
        val dx = pivotRect.width
        val y0 = pivotRect.y
        val dy = pivotRect.height
        // The target is a random point of the whole area, and the step vector runs from the
        // square's centre to it.
        val point = randomisePointInsideArea(null)
        targetPoint.x = point.x
        targetPoint.y = point.y
        speed = vectorScale * TICK_STEP
        stepDx = targetPoint.x - (x0 + dx / 2)
        stepDy = targetPoint.y - (y0 + dy / 2)
        stepLength = Math.sqrt((stepDx * stepDx + stepDy * stepDy).toDouble()).toFloat()
        stepProgress = 0f
    }

    private val tempPoint1 = MutablePoint()
    private val tempRect = Rect2()
    private val targetPoint = MutablePoint()

    /**
     * Both listeners are registered as soon as the flock exists and are removed in dispose().
     */
    init {
        landscape.context.changeEvent.add(onLandscapeContextChange)
        landscape.context.renderer.ticker.onTick.add(tick)
    }

    /**
     * Tries up to 10 random points in rect, or in the area bounds scaled by vectorScale when rect
     * is null, and takes the first one the outline contains; the outline is kept in unscaled
     * units. After 10 misses it uses rect's centre. Returns the shared tempPoint1, so callers must
     * copy it before calling again.
     */
    fun randomisePointInsideArea(rect: Rect2?): MutablePoint {
        val bounds = area.outline.bounds
        var rect = rect
        if (rect == null) {
            rect = tempRect
            rect.x = checkNotNull(bounds).x * vectorScale
            rect.y = bounds.y * vectorScale
            rect.width = bounds.width * vectorScale
            rect.height = bounds.height * vectorScale
        }
        var i = 0
        while (i < 10) {
            tempPoint1.x = (rect.x + rect.width * Math.random()).toFloat()
            tempPoint1.y = (rect.y + rect.height * Math.random()).toFloat()
            val isUnderWater = area.outline.contains(tempPoint1.x / vectorScale, tempPoint1.y / vectorScale)
            if (isUnderWater) {
                break
            }
            i++
        }

        if (i == 10) {
            tempPoint1.x = rect.x + rect.width / 2
            tempPoint1.y = rect.y + rect.height / 2
        }

        return tempPoint1
    }

    private fun reflectLight() {
        // The depth of the square's centre selects the colour transform that all sheep share.
        val mz = pivotRect.y + pivotRect.height / 2
        val distance = checkNotNull(projector).toZ(mz)
        val context = landscape.context
        context.findColorTransform(colorTransform, distance)
        // Maps sun elevation from the range -5..2 onto 0..1 as the light factor each sheep passes
        // to ColorTransform.setColor.
        val sunLight = FloatUtils.map(context.getAstro().getSunMoonState().sun.elevation.toFloat(), -5f, 2f, 0f, 1f)
        val n = sheeps.size
        for (i in 0 until n) {
            sheeps[i].updateLight(colorTransform, sunLight)
        }
    }
}
