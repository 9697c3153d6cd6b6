package app.screen

import animator.AnimationEvent
import animation.Tween
import app.layout2.ButtonControl
import app.weather.landscape.WeatherStage
import app.bridge.Callback2
import log.Log2
import core.Threads
import i18n.Strings
import motion.Tweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

class LandscapeRestoreController(private val screen: Screen) {
    private var shown = false
    private var hiddenX = 0
    private var shownX = 0
    private var currentX = Float.NaN
    private var pendingForce = false

    private var tween: Tween? = null
    private var timer: DelayTimer? = null
    val overlay: ButtonControl = ButtonControl()

    private val tweenListener = object : AnimationEvent.Listener {
        override fun onAnimationStart(anim: AnimationEvent) {
            overlay.setVisible(true)
        }

        override fun onAnimationRepeat(anim: AnimationEvent) {
        }

        override fun onAnimationEnd(anim: AnimationEvent) {
            // At the end of a slide the overlay stays visible only if it should be shown, so a
            // slide to hiddenX finishes invisible.
            overlay.setVisible(shown)
        }

        override fun onAnimationCancel(anim: AnimationEvent) {
        }
    }

    private val timerListener = EventListener {
        updateVisibility()
    }

    init {
        val stage = checkNotNull(screen.stage)
        val uiManager = stage.uiManager
        Strings.localeChangeEvent.add(::onLocaleChange)
        screen.model.transformable.transformingChangeEvent.add(::onLandscapeTransformingChange)
        overlay.getInteractive =
            true
        overlay.init()
        val controller = checkNotNull(uiManager.controller)
        overlay.textField
            .setStyle(controller.defaultSkin)
        overlay.setBounds(screen.bounds)
        val undoTexture = WeatherStage.assets.textures.get("undo")
        overlay.setAlignment(0)
        overlay.setIcon(undoTexture)
        overlay.actionEvent.add(::onAction)
        overlay.stateEvent.add(::onStateChange)
        overlay.textField
            .setText(Strings.get("Restore view"))
        updateVisibility()
    }

    private fun onAction(e: Event) {
        Log2.log("action")
        val model = screen.host.model
        val landscape = model.landscapeStage.landscape
        val view = landscape.requiredView
        val vt0 = view.defaultTransform ?: return
        view.startAnimation(vt0, 0.001f)
        val orientation = checkNotNull(landscape.stage).orientation
        val landscapeInfo = checkNotNull(landscape.landscapeInfo)
        val mainInfo = landscapeInfo.mainInfo
        // The stored orientation transform is cleared on the main controller thread, while the
        // view itself animates back at once.
        Threads.getMainController().submit {
            val mInfo = mainInfo.getOrientationInfo(orientation)
            mInfo.transform = null
            mainInfo.invalidateAll()
            mainInfo.apply()
        }
        timer?.stop()
        updateVisibility()
    }

    private fun onLandscapeChange(e: Event) {
        timer?.stop()
        updateVisibility()
    }

    private fun onLandscapeTransformingChange(value: Any?) {
        val transformable = screen.model.transformable
        val transforming = transformable.isTransforming
        // When a transform ends while the overlay is shown, it stays up for 10000 ms (ten seconds)
        // before the next visibility check; each new transform end restarts the count.
        if (!transforming && shown) {
            var timer = this.timer
            if (timer == null) {
                timer = DelayTimer(10000L, 1)
                this.timer = timer
                timer.timerEvent.add(timerListener)
            }
            timer.reset()
            timer.start()
        }
        Log2.log("onLandscapeTransformingChange, b=" + transforming)
        updateVisibility()
    }

    private fun onLocaleChange(e: Event) {
        // The label is reset through the screen's thread controller instead of directly inside the
        // locale event.
        val task: Callback2 = Callback2 { this.restoreLabel() }
        screen.threadController.post(task)
    }

    private fun onStateChange(e: Event) {
        if (overlay.state == 1) {
            updateVisibility()
        }
    }

    private fun animateToX(x: Int) {
        val x = x.toFloat()
        // Skips a repeat of the same target so a running slide is not restarted; currentX starts
        // as NaN, which never compares equal, so the first call always proceeds.
        if (currentX == x) {
            return
        }
        currentX = x
        var tween = this.tween
        if (tween == null) {
            // The first placement jumps straight to the target
            tween = Tweens.create(overlay)
            tween.setDuration(500L)
            this.tween = tween
            overlay.setX(x)
            tween.addListener(tweenListener)
        } else {
            tween.target = x
            if (tween.isPlaying) {
                tween.finish()
            }
            tween.start()
        }
    }

    private fun updateVisibility() {
        val model = screen.model
        // The overlay counts as wanted while the landscape is being transformed, for the linger
        // time after a transform ends, or while the button is in state 2; it stays hidden whenever
        // anything is loading.
        var visible = model.transformable.isTransforming || (timer?.isRunning ?: false) ||
            overlay.state == 2
        if (visible) {
            visible = screen.loadingCount == 0
        }
        if (shown == visible) {
            return
        }
        shown = visible
        screen.invalidate()
        val landscapeHost = screen.host.model.landscapeStage.landscapeContext.landscapeHost
        if (visible) {
            // Landscape changes are listened to only while the overlay is shown; each change ends
            // the linger timer and rechecks visibility.
            landscapeHost.changeDispatcher.add(::onLandscapeChange)
        } else {
            landscapeHost.changeDispatcher.remove(::onLandscapeChange)
        }
        // A forced update shows or hides the overlay at once and skips the slide; the flag is
        // cleared only when the visibility actually changes.
        if (pendingForce) {
            pendingForce = false
            overlay.setVisible(visible)
            return
        }
        if (visible) {
            // Without a parent the overlay is not slid in; it is only placed when attached.
            if (overlay.parent != null) {
                animateToX(shownX)
            }
        } else {
            animateToX(hiddenX)
        }
    }

    private fun restoreLabel() {
        val field = checkNotNull(overlay.label)
        field
            .setText(Strings.get("Restore view"))
        overlay.invalidate()
    }

    fun dispose() {
        overlay.actionEvent.remove(::onAction)
        overlay.stateEvent.remove(::onStateChange)
        Strings.localeChangeEvent.remove(::onLocaleChange)
        screen.model.transformable.transformingChangeEvent.remove(::onLandscapeTransformingChange)
        val landscapeHost = screen.host.model.landscapeStage.landscapeContext.landscapeHost
        // The change listener is attached only while shown, so it is removed here only if present.
        if (landscapeHost.changeDispatcher.contains(::onLandscapeChange)) {
            landscapeHost.changeDispatcher.remove(::onLandscapeChange)
        }
        timer?.let {
            it.timerEvent.remove(timerListener)
            if (it.isRunning) {
                it.stop()
            }
            this.timer = null
        }
        tween?.dispose()
    }

    fun isShown(): Boolean {
        return shown
    }

    fun forceVisibilityUpdate() {
        pendingForce = true
        updateVisibility()
    }

    fun setHiddenX(value: Int) {
        if (hiddenX == value) {
            return
        }
        hiddenX = value
        // A new resting position is applied right away only when the overlay currently rests
        // there.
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
