/*
 * Animates one plane flying across a PlaneBox on a straight path, drawn as a body, a blinking red
 * light and a trailing trace. The constructor builds the display tree, starts a fly timer that
 * repositions the plane on each tick from elapsed clock time, and registers the plane with the
 * box. Once progress reaches 1 the plane disposes itself: it stops both timers, leaves the box's
 * children and unregisters. Setting path or scale recomputes the extended bounds and the position.
 * Colors follow the sky gradient at the box's mid-height, and the red light blinks only when the
 * sun is low enough to count as night.
 */
package sky.plane

import timer.DelayTimer
import app.bridge.BuildFlags
import core.Clock
import geom.Segment
import yo.lib.mp.gl.landscape.core.Landscape
import rs.lib.mp.color.ColorAlpha as AlphaColor
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage as SubTexture
import rs.lib.mp.pixi.TextureBitmap
import sky.SkyModel

class Plane(private val box: PlaneBox) {
    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureBitmap
    lateinit var trace: TextureBitmap
    lateinit var redLightImage: TextureBitmap
    /**
     * Neither setter runs for the initial values, only for later assignments, so body, trace and
     * plane already exist when updateBounds reads them.
     */
    var scale = 1.0f
        set(value) {
            field = value
            updateBounds()
            updatePosition()
        }
    var duration = 100f
    var path: Segment = Segment(0f, 0f, 200f, 0f)
        set(value) {
            field = value
            updateBounds()
            updatePosition()
        }
    /**
     * Position is interpolated along these bounds rather than along path, and their length sets
     * both progress speed and the total time used by seek.
     */
    private val bounds = Segment(0f, 0f, 0f, 0f)
    private var colorTransform = AlphaColor()

    /**
     * Runs on every fly timer tick, and dispose also removes this listener, so the ticks stop at
     * the end of the flight.
     */
    private val progressListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            updatePosition()
            if (progress >= 1) dispose()
        }
    }

    private val blinkListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            redLightImage.setVisible(!redLightImage.isVisible())
            // After the toggle the light stays on for 400 ms and off for 1000 ms, each multiplied
            // by the time scale.
            blinkTimer.setDelay(((if (redLightImage.isVisible()) 400 else 1000) * BuildFlags.timeScale).toLong())
            blinkTimer.reset()
            blinkTimer.start()
        }
    }

    val container: DisplayObjectContainer
    /**
     * Progress is measured from this instant, and seek moves it into the past.
     */
    private var startTime = Clock.now()
    private val flyTimer = DelayTimer((40/ BuildFlags.timeScale).toLong())
    /**
     * The 1 ms delay makes the first blink come almost as soon as updateColors starts the timer;
     * the listener then sets the real delays.
     */
    private val blinkTimer = DelayTimer(1)

    /**
     * Order matters: createPlane must come before updateBounds, which reads body, trace and plane.
     * updateColors needs box.stage to be non-null at construction. The name uses planeCount before
     * registration, so the first plane is "plane0".
     */
    init {
        container = createPlane()
        flyTimer.dispatcher.addListener(progressListener)
        flyTimer.start()

        blinkTimer.dispatcher.addListener(blinkListener)

        updateBounds()
        box.registerPlane(this)
        updatePosition()
        updateColors()
    }

    val progress:Float
        get() {
            if (duration == 0f) return 0f
            // Elapsed seconds times duration over the bounds length, so duration acts as a speed.
            // Example: 10000 ms elapsed, time scale 1, duration 20 and length 500 give 10*20/500 =
            // 0.4.
            return (Clock.now() - startTime)/BuildFlags.timeScale/1000f*duration/bounds.length()
        }

    private fun createPlane(): DisplayObjectContainer {
        val result = DisplayObjectContainer()
        result.name = "plane" + box.planeCount
        val plane = DisplayObjectContainer()
        this.plane = plane
        plane.name = "plane"
        result.addChild(plane)
        val atlas = box.classicSky.getAtlas()
        val region = atlas.getRegion("plane1") as SubTexture
        val bodyImage = TextureBitmap(region)
        // Makes the body 15 units wide, and the same factor positions the red light.
        val scale = 15f / bodyImage.width * 1f
        body = bodyImage
        bodyImage.pivotX = (50 - 46.7).toFloat()
        bodyImage.pivotY = (50 - 35.5).toFloat()
        plane.addChild(bodyImage)
        bodyImage.scaleX = scale
        bodyImage.scaleY = scale
        val redLightRegion = atlas.getRegion("plane_red_light") as SubTexture
        val redLightImage = TextureBitmap(redLightRegion)
        this.redLightImage = redLightImage
        redLightImage.x = 18.7f * scale
        redLightImage.y = 7.8f * scale
        redLightImage.pivotX = (redLightImage.width / 2).toFloat()
        redLightImage.pivotY = (redLightImage.height / 2).toFloat()
        plane.addChild(redLightImage)
        redLightImage.scaleX = scale * 4
        redLightImage.scaleY = scale * 4
        val traceRegion = atlas.getRegion("plane_trace_1") as SubTexture
        val traceImage = TextureBitmap(traceRegion)
        this.trace = traceImage
        traceImage.x = 0f
        traceImage.y = traceImage.height / 2f
        // Half a turn, so the trace extends back from the plane's origin, opposite to the
        // direction of flight.
        traceImage.rotation = -Math.PI.toFloat()
        plane.addChild(traceImage)
        return result
    }

    // extend the path by the body length at the start and by the trace length at the end
    private fun updateBounds() {
        val bw = body.width * plane.scaleX
        val dx = path.dx()
        val dy = path.dy()
        val d = path.length()
        // A zero-length path keeps the previous bounds and avoids dividing by zero.
        if (d == 0f) return
        val p0 = path.start
        bounds.setStart(p0.x - bw*dx/d, p0.y - bw*dy/d)
        val tw = trace.width * plane.scaleX
        val p1 = path.end
        bounds.setEnd(p1.x + tw*dx/d, p1.y + tw*dy/d)
    }

    private fun updatePosition() {
        val progress:Float = this.progress
        val plane:DisplayObjectContainer = this.plane

        // angle in degrees, normalized to 0..360
        var a = path.angle()
        // For example, -30 becomes 330.
        a = (a + 360) % 360

        plane.scaleX = scale
        plane.scaleY = scale
        // keep the plane upright when it flies to the left
        if (a > 90 && a < 270) plane.scaleY = -plane.scaleY
        plane.x = (bounds.start.x + bounds.dx() * progress).toFloat()
        plane.y = (bounds.start.y + bounds.dy() * progress).toFloat()
        // Degrees to radians, so the plane points along the path.
        plane.rotation = (a.toDouble() * Math.PI / 180.0).toFloat()
    }

    fun updateColors() {
        val landscape = box.landscape
        // Night below means a sun elevation under -5.
        val altitude = landscape.momentModel.astro.sunMoonState.sun.elevation + 5.0
        val skycolor = box.model.interpolatedColor
        // Samples the gradient at the box's vertical middle.
        val c = box.getY() + box.getHeight() / 2
        val color = box.model.gradientCache2.getAlphaColorForHeight(c, colorTransform)
        val tint = if (color.alpha == 0f) 0 else ColorUtil.applyAlpha(color.color, SkyModel.computeAlpha(color.alpha))
        val night = altitude < 0.0
        // One temporary transform is filled three times in turn: a tint amount of 1 at night or
        // 0.3 by day for the body, 0.5 for the trace, then white for the light.
        val transform = checkNotNull(box.stage).getTempColorTransform()
        ColorTransform.applyTint(transform, skycolor, tint, if (night) 1f else .3f)
        body.setColorTransform(transform)
        ColorTransform.applyTint(transform, skycolor, tint, .5f)
        trace.setColorTransform(transform)

        redLightImage.setVisible(night)
        blinkTimer.setRunning(night)
        if (night) {
            ColorTransform.applyTint(transform, 0xffffff, tint)
            redLightImage.setColorTransform(transform)
        }
    }

    /**
     * Runs either from the progress listener or from PlaneBox.removeAllPlanes. That loop ends only
     * because unregisterPlane shrinks the list.
     */
    fun dispose() {
        flyTimer.dispatcher.removeListener(progressListener)
        flyTimer.stop()
        blinkTimer.dispatcher.removeListener(blinkListener)
        blinkTimer.stop()
        if (container.parent == box) box.removeChild(container)
        box.unregisterPlane(this)
    }

    fun seek(ratio:Float) {
        // Total flight time in ms. For example, 500/20*1000 = 25000, so ratio 0.4 moves startTime
        // back 10000 ms times the time scale.
        val duration = bounds.length()/this.duration * 1000f
        // Scaled by the time scale because progress divides by it, so progress equals ratio right
        // after the seek.
        val elapsedTime = (duration * ratio * BuildFlags.timeScale).toLong()
        startTime = Clock.now() - elapsedTime
        updatePosition()
    }

    fun setActive(active:Boolean) {
        // Skipping an unchanged state keeps a running timer from being restarted.
        if (flyTimer.isRunning() == active) return
        flyTimer.setRunning(active)
    }
}
