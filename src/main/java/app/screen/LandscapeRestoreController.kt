/*
 * Shows a "Restore view" button that slides in while a finger pans or zooms the landscape and for
 * a delay after, and slides out otherwise. Pressing it animates the landscape view back to its
 * default transform and clears the saved transform for the current orientation. Motion events set
 * `transforming`, which may start a delay timer. `updateVisibility` then combines that flag, the
 * timer and the button state into `shown` and slides the overlay between `hiddenX` and `shownX`
 * with one reused tween. Call `dispose` to drop every subscription made in `init`.
 */
package app.screen

import animator.AnimationEvent
import animator.AnimationListener
import animator.PropertyAnimator
import app.tween.props.PropertyTweens
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import app.layout2.ButtonControl
import app.weather.landscape.WeatherStage
import app.bridge.Callback2
import log.Log2
import core.Clock
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

class LandscapeRestoreController(private val screen: Screen) {
    /**
     * Result of the last `updateVisibility` change; also tells whether `onLandscapeChange` is
     * subscribed to the host's change dispatcher.
     */
    private var shown = false
    private var hiddenX = 0
    private var shownX = 0
    /**
     * NaN never equals a target, so the first `animateToX` call always places the overlay.
     */
    private var currentX = Float.NaN
    /**
     * When set, the next visibility change shows or hides the overlay at once instead of sliding
     * it.
     */
    private var pendingForce = false

    private var tween: PropertyAnimator? = null
    // Whether a finger is moving the landscape (panning or zooming it) right now.
    private var transforming = false
    private var timer: DelayTimer? = null
    val overlay: ButtonControl = ButtonControl()

    private val tweenListener = object : AnimationListener {
        override fun onAnimationStart(anim: AnimationEvent) {
            overlay.setVisible(true)
        }

        override fun onAnimationRepeat(anim: AnimationEvent) {
        }

        // Reads `shown` when the slide finishes, so the overlay stays visible throughout a
        // slide-out and is hidden only at its end.
        override fun onAnimationEnd(anim: AnimationEvent) {
            overlay.setVisible(shown)
        }

        override fun onAnimationCancel(anim: AnimationEvent) {
        }
    }

    private val timerListener = EventListener<Event> {
        updateVisibility()
    }

    /**
     * `shown` starts false, so the closing `updateVisibility` does nothing unless one of its
     * conditions already holds.
     */
    init {
        val stage = checkNotNull(screen.stage)
        val uiManager = stage.uiManager
        Strings.localeChangeEvent.add(::onLocaleChange)
        screen.landscapeHost.onMotion.addLambda(::onLandscapeMotion)
        overlay.setInteractive(
            true)
        overlay.initialize()
        val controller = checkNotNull(uiManager.controller)
        overlay.ensureTextField()
            .setStyle(controller.mediumFontStyle)
        overlay.setSize(screen.width, overlay.height)
        val undoTexture = TextureBitmap(stage.uiAtlas?.getRegion("undo"))
        overlay.labelAlign = 0
        overlay.icon = undoTexture
        overlay.pressed.addLambda(::onAction)
        overlay.stateChanged.addLambda(::onStateChange)
        overlay.ensureTextField()
            .setText(Strings.get("Restore view"))
        updateVisibility()
    }

    private fun onAction(e: Any?) {
        Log2.log("action")
        val landscape = screen.landscape
        val view = landscape.requiredView
        // Without a default transform the press does nothing, and the timer keeps running.
        val vt0 = view.defaultTransform ?: return
        view.startAnimation(vt0, 0.001f)
        // 1 when the stage is taller than wide, else 2.
        val orientation = checkNotNull(landscape.stage).let { if (it.width < it.height) 1 else 2 }
        val landscapeInfo = checkNotNull(landscape.getLandscapeInfo())
        val mainInfo = landscapeInfo
        // The saved transform for this orientation is cleared and reapplied later on the main
        // thread, after the view animation has started.
        Clock.mainThread().post {
            val mInfo = mainInfo.getOrientationInfo(orientation)
            mInfo.transform = null
            mainInfo.invalidateAll()
            mainInfo.apply()
        }
        // Ending the countdown lets the button hide unless a finger is still moving or the overlay
        // is in state 2.
        timer?.stop()
        updateVisibility()
    }

    /**
     * Subscribed only while shown, so a change to the landscape ends the countdown and
     * re-evaluates visibility.
     */
    private fun onLandscapeChange(e: Any?) {
        timer?.stop()
        updateVisibility()
    }

    private fun onLandscapeTransformingChange(value: Any?) {
        val transforming = transforming
        // Each gesture that ends while the button is shown restarts the 10000 ms countdown; the
        // timer is created once and reused.
        if (!transforming && shown) {
            var timer = this.timer
            if (timer == null) {
                timer = DelayTimer(10000L, 1)
                this.timer = timer
                timer.onTick.add(timerListener)
            }
            timer.reset()
            timer.start()
        }
        Log2.log("onLandscapeTransformingChange, b=" + transforming)
        updateVisibility()
    }

    private fun onLocaleChange(e: Event) {
        // The label is refreshed through the screen's thread controller, not in the locale event
        // itself.
        val task: Callback2 = Callback2 { this.restoreLabel() }
        screen.threadController.post(task)
    }

    private fun onStateChange(e: Any?) {
        if (overlay.state == 1) {
            updateVisibility()
        }
    }

    private fun animateToX(x: Int) {
        val x = x.toFloat()
        // Skipping an unchanged target keeps a running slide from being restarted.
        if (currentX == x) {
            return
        }
        currentX = x
        var tween = this.tween
        if (tween == null) {
            // The first placement jumps straight to the target
            tween = PropertyTweens.xProperty(overlay)
            tween.setDuration(500L)
            this.tween = tween
            overlay.setX(x)
            tween.addListener(tweenListener)
        } else {
            // A running slide is cancelled and started again toward the new target.
            tween.setFloatValues(x)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }

    private fun updateVisibility() {
        // Wanted while a finger moves, while the countdown runs, or while the overlay is in state
        // 2, but never while the window is loading.
        var visible = transforming || (timer?.isRunning ?: false) ||
            overlay.state == 2
        if (visible) {
            visible = !screen.win.loading
        }
        // Returning on no change keeps the change-dispatcher subscription from being added or
        // removed twice.
        if (shown == visible) {
            return
        }
        shown = visible
        screen.invalidate()
        val landscapeHost = screen.landscapeHost
        if (visible) {
            landscapeHost.changeDispatcher.addLambda(::onLandscapeChange)
        } else {
            landscapeHost.changeDispatcher.removeLambda(::onLandscapeChange)
        }
        // A forced update changes only the overlay's visibility and leaves its position where it
        // was.
        if (pendingForce) {
            pendingForce = false
            overlay.setVisible(visible)
            return
        }
        if (visible) {
            // Sliding in waits until the overlay has a parent; sliding out does not check this.
            if (overlay.parent != null) {
                animateToX(shownX)
            }
        } else {
            animateToX(hiddenX)
        }
    }

    private fun restoreLabel() {
        val field = checkNotNull(overlay.textField)
        field
            .setText(Strings.get("Restore view"))
        overlay.invalidate()
    }

    fun dispose() {
        overlay.pressed.removeLambda(::onAction)
        overlay.stateChanged.removeLambda(::onStateChange)
        Strings.localeChangeEvent.remove(::onLocaleChange)
        screen.landscapeHost.onMotion.removeLambda(::onLandscapeMotion)
        val landscapeHost = screen.landscapeHost
        // Removal mirrors `updateVisibility`, which subscribes only while shown.
        if (shown) {
            landscapeHost.changeDispatcher.removeLambda(::onLandscapeChange)
        }
        timer?.let {
            it.onTick.remove(timerListener)
            if (it.isRunning) {
                it.stop()
            }
            this.timer = null
        }
        tween?.cancel()
    }

    /** A finger going down and moving pans the landscape; lifting it ends the transform. */
    private fun onLandscapeMotion(e: PixiEvent) {
        // A move counts as transforming and an up ends it; every other event is ignored.
        val value = if (e.isMove()) true else if (e.isUp()) false else return
        if (transforming == value) return
        transforming = value
        onLandscapeTransformingChange(null)
    }

    fun getButton(): ButtonControl = overlay

    /** The button is wanted on the screen (shown, or sliding). */
    fun isActive(): Boolean = shown || tween?.isRunning() == true

    fun update() {
        updateVisibility()
    }

    fun isShown(): Boolean {
        return shown
    }

    /**
     * If `shown` does not change, `pendingForce` stays set and applies to the next change.
     */
    fun forceVisibilityUpdate() {
        pendingForce = true
        updateVisibility()
    }

    fun setHiddenX(value: Int) {
        if (hiddenX == value) {
            return
        }
        hiddenX = value
        // A new hidden position is applied at once only while hidden; `setShownX` does the same
        // for the shown state.
        if (!shown) {
            animateToX(value)
        }
    }

    fun setShownX(value: Int) {
        if (shownX == value) {
            return
        }
        shownX = value
        if (shown) {
            animateToX(value)
        }
    }

    companion object
}
