/*
 * Turns downward drags on the landscape into a pull gesture that rotates and fades an IconControl
 * and reloads the weather once the pull passes a threshold. The init block subscribes to
 * LandscapeCore's drag, frame and idle signals. Drag events store the pull and move the indicator
 * down, and the frame signal snaps the offset back, reloads if the pull exceeded 60, and clears
 * the pull. Position changes are tweened on y over 400 ms when allowed, with an onFrame listener
 * feeding the tweened y back into updatePull until the tween ends. detach reverses the
 * subscriptions.
 */
package app.landscape.widget

import core.Clock
import app.layout2.Control
import app.screen.Screen
import settings.AppSettings
import app.tween.props.PropertyTweens
import math.FloatUtils
import animator.AnimationEvent
import animator.AnimationListener
import app.bridge.Callback2
import animator.PropertyAnimator
import kotlin.math.max
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.core.LandscapeCore

/**
 * Handles pull-to-refresh behavior and positioning for the weather Landscape.
 */
open class PullRefreshController(
    private val screen: Screen
) {
    /**
     * Receives idleSignal events without acting on them.
     */
    private val idleListener = IdleListener()
    private val landscapeCore = LandscapeCore(screen.landscapeHost)
    private val frameListener: EventListener<Any?> = EventListener { event ->
        dragOffset = 0.0f
        // Clearing dragOffset first sends the indicator back toward baseY before the pull is
        // judged.
        applyPosition()
        // The threshold is in density-independent units, and an exact 60 does not trigger a
        // reload.
        if (pullDistance > 60.0f) {
            requestPullUpdate()
        }
        pullDistance = 0.0f
    }
    private val dragListener: EventListener<PixiEvent?> = EventListener { event ->
        val moveEvent = event as PixiEvent
        // A drag event with no recorded start point throws.
        val startPoint = findLandscapeCore().dragStartPoint ?: error("Required value was null.")
        val deltaY = moveEvent.y - startPoint.y
        // Upward drags clamp to zero, so with a start y of 300, a move y of 420 and a density of
        // 2, pull is 120 pixels and pullDistance is 60.
        val pull = max(0.0f, deltaY)
        pullDistance = pull / AppSettings.getDensity()
        updatePull(pullDistance)
        // dragOffset stays in raw pixels because it shifts the indicator on screen, while
        // pullDistance is density-scaled.
        dragOffset = pull
        applyPosition()
    }

    private var indicator: IconControl? = null
    private var tween: PropertyAnimator? = null
    /**
     * These fields start as NaN, and NaN never equals anything, so the first position comparison
     * always goes on to store values.
     */
    private var currentY = Float.NaN
    private var currentX = Float.NaN
    private var baseX = Float.NaN
    private var baseY = Float.NaN
    private var dragOffset = Float.NaN
    private var pullDistance = Float.NaN

    private val tweenListener: AnimationListener =
        object : AnimationListener {
            override fun onAnimationEnd(animation: AnimationEvent) {
                val e = screen.requireStage().renderer.onFrame
                // Once the tween ends, the per-frame mirroring of y into updatePull stops.
                e.remove2(yPositionListener)
            }
        }

    private val yPositionListener: EventListener<Any?> = EventListener {
        val indicator = this.indicator ?: error("Required value was null.")
        // Mirrors the tweened y into a pull value, so the fade and rotation follow the animation.
        if (indicator.y.isNaN()) return@EventListener

        val pos = indicator.y
        var pull = pos - baseY
        pull = max(0.0f, pull)
        val progress = pull / AppSettings.getDensity()

        updatePull(progress)
    }

    init {
        val landscapeCore = findLandscapeCore()
        landscapeCore.idleSignal.add2(idleListener)
        landscapeCore.dragSignal.add2(dragListener)
        landscapeCore.frameSignal.add2(frameListener)
        landscapeCore.start()
    }

    private fun requestPullUpdate() {
        Clock.mainThread().post(Callback2 {
            // The task runs later on the main thread and does nothing if the window is already
            // loading.
            if (screen.win.loading) return@Callback2
            
            val details = HashMap<String, String>()
            details["name"] = "pull_update_weather"
            screen.win.glModel.location.weather.current.loadWeather(true, 0L, true)
        })
    }

    private fun findLandscapeCore(): LandscapeCore {
        return landscapeCore
    }

    private fun applyPosition() {
        val indicator = this.indicator ?: return
        val x = baseX
        val y = baseY + dragOffset
        if (currentX == x && currentY == y) {
            return
        }
        currentX = x
        currentY = y
        val landscapeCore = findLandscapeCore()
        // The indicator is placed directly, without a tween, while the landscape is loading or the
        // indicator is fully transparent.
        val canAnimate = !landscapeCore.isLoading && indicator.alpha != 0.0f
        if (!canAnimate) {
            indicator.setX(currentX)
            indicator.setY(currentY)
            return
        }

        // One tween is created lazily and then reused, with its end listener attached only once.
        var h = tween
        if (h == null) {
            h = PropertyTweens.yProperty(indicator)
            h.setDuration(400L)
            tween = h
            h.addListener(tweenListener)
        }

        h.setFloatValues(y)
        // A running tween is cancelled and restarted toward the new target.
        if (h.isRunning()) {
            h.cancel()
        }

        h.start()
        val renderEvent = screen.requireStage().renderer.onFrame
        renderEvent.add2(yPositionListener)
    }

    /**
     * Stop listening to Landscape input and drop any active tween.
     */
    fun detach() {
        val landscapeCore = findLandscapeCore()
        landscapeCore.idleSignal.remove2(idleListener)
        landscapeCore.dragSignal.remove2(dragListener)
        landscapeCore.frameSignal.remove2(frameListener)
        landscapeCore.stop()

        // With no tween there is nothing to stop, so the onFrame cleanup below runs only when a
        // tween exists.
        val activeTween = tween ?: return
        activeTween.animateValue(1f)
        activeTween.cancel()
        tween = null

        val event = screen.requireStage().renderer.onFrame
        if (event.hasListener(yPositionListener)) {
            event.remove2(yPositionListener)
        }
    }

    protected fun updatePull(pull: Float) {
        // Pull maps from 5..60 onto alpha 0..1 and icon alpha 0..0.7, jumps the icon to full alpha
        // past 60, and rotates π·pull/60 radians. For example, a pull of 32.5 gives alpha 0.5, an
        // icon alpha of 0.35 times the theme alpha, and a quarter turn.
        val t = FloatUtils.mapRange(pull, 5.0f, 60.0f, 0.0f, 1.0f)
        val indicator = this.indicator ?: return
        indicator.alpha = t

        var iconAlpha = FloatUtils.mapRange(pull, 5.0f, 60.0f, 0.0f, 0.7f)
        if (pull > 60.0f) {
            iconAlpha = 1.0f
        }

        // Needs the indicator to be on stage to read the theme alpha.
        val baseAlpha = indicator.requireStage().helper.getFloatProperty("alpha")
        indicator.icon.alpha = iconAlpha * baseAlpha

        val rad = 3.141592653589793 * pull / 60.0
        indicator.setRotation(rad.toFloat())
    }

    /**
     * Create the pull indicator control once and reuse it.
     */
    fun getOrCreateIndicator(): Control {
        // Later calls return the same instance, which is initialized only once.
        var indicator = indicator

        if (indicator == null) {
            indicator = IconControl()
            this.indicator = indicator
            indicator.initialize()
        }

        return indicator
    }

    /**
     * Update the expected position the indicator animates toward.
     */
    fun setBasePosition(x: Float, y: Float) {
        // A repeat of the same base position returns early and does not restart the tween.
        if (baseX == x && baseY == y) {
            return
        }

        baseX = x
        baseY = y
        applyPosition()
    }

    class IdleListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {}
    }

    companion object {
    }
}
