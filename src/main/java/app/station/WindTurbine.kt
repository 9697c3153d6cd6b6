/*
 * Spins a turbine's "wheel" child at a rate set by the wind speed and tints it to the landscape's
 * light. doAttach subscribes to the renderer ticker, finds the wheel and its optional body and
 * light children, then calls update. doDetach unsubscribes. Weather or full context changes
 * recompute both the spin and the tint, while light-only changes just retint. The light child is
 * shown only when the sky is dark.
 */
package app.station

import kotlin.math.PI
import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class WindTurbine(path: String, distance: Float) : LandscapePart(path) {
    private lateinit var wheel: DisplayObject
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private var angle = 0f
    private val colorTransform = ColorTransform.create()

    /**
     * angle is a rate per second, so multiplying it by the frame's elapsed seconds keeps the spin
     * speed the same at any frame rate.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val deltaTime = context.renderer.ticker.deltaMs / 1000.0f
            val deltaAngle = angle * deltaTime
            wheel.rotation += deltaAngle
        }
    }

    init {
        this.distance = distance
        add(TappableMaterialPart("base", distance))
    }

    override fun doAttach() {
        context.renderer.ticker.onTick.add(tickListener)
        // This throws if the container has no "wheel" child.
        wheel = container.getChildByNameOrNull("wheel")!!
        val c = wheel
        if (c is DisplayObjectContainer) {
            body = c.getChildByNameOrNull("body")
            light = c.getChildByNameOrNull("light")
        }
        update()
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(tickListener)
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.weatherChanged) {
            update()
        } else if (delta.lightChanged) {
            updateLight()
        }
    }

    fun update() {
        val speed = context.getWindSpeed()
        // Rotation per second grows with the square of the speed and keeps its sign
        angle = ((speed * speed).toDouble() * PI / 180.0).toFloat()
        if (speed < 0f) angle = -angle
        updateLight()
    }

    fun updateLight() {
        context.findColorTransform(colorTransform, distance)
        // The tint goes to body when it exists, and otherwise to the whole wheel.
        DisplayUtil.applyColorTransform(body ?: wheel, colorTransform)

        light?.let {
            it.isVisible = context.skyColors.isDark()
            if (it.isVisible) {
                context.findColorTransform(it.requestColorTransform(), distance, "light")
                it.applyColorTransform()
            }
        }
    }
}
