/*
 * Shows a hint made of a finger image pointing at the temperature indicator and a localized
 * caption, while a 16 ms timer pulses the inspector folder's alpha. start() must run first: it
 * resolves the indicator and folder, subscribes to moment changes and folder touches, starts the
 * pulse and builds the views. Layout and size events move the finger, and indicator, moment and
 * wait-screen events decide again whether the hint shows. A folder touch marks the tutorial
 * complete. Both that path and dismiss() go through hideGuide, which removes every listener added
 * here, restores the folder alpha, removes the views and dispatches onFinished.
 */
package app.tutorial

import app.bridge.Analytics
import core.Clock
import app.bridge.ErrorReporter
import app.screen.InspectorFolderController.SheetContainer as BackgroundControl
import app.landscape.widget.TemperatureIndicator
import app.layout2.ButtonControl
import i18n.Strings
import app.model.AppWindow
import timer.DelayTimer
import kotlin.math.absoluteValue
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.time.Moment
import yo.lib.mp.model.options.GeneralOptions
import app.gl.GlController
import app.gl.GlView
import app.layout2.SkinRegistry
import app.layout2.UiManager
import app.menu.FontStyle
import app.menu.TextField
import app.model.GlModel
import app.screen.InspectorFolderController
import app.wait.WaitScreen
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.location.moment.MomentModel

class TutorialInspectorTouchController(private val win: AppWindow) {
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: ButtonControl
    private lateinit var inspectorFolder: BackgroundControl
    private var fingerScale = 0f
    private lateinit var timer: DelayTimer
    private var started = false
    private lateinit var indicator: TemperatureIndicator
    val onFinished = Signal()

    private fun completeTutorial() {
        Analytics.logEvent("tut_inspector_touch_done", null)
        // The option is written in a later main-thread task, so it can still read false right
        // after this returns, once hideGuide has already run.
        Clock.mainThread().post { GeneralOptions.isTutorialInspectorComplete = true }
        hideGuide()
    }

    private fun hideGuide() {
        // Needs start() to have run first: the timer, indicator, folder and views are lateinit, so
        // an earlier dismiss throws UninitializedPropertyAccessException.
        timer.stop()
        timer.signal.remove2(pulseListener)
        inspectorFolder.alpha = 1.0f
        val moment: Moment = win.glModel.model.moment
        inspectorFolder.inspectorChanged.remove2(inspectorTouchListener)
        moment.onChange.remove2(momentListener)
        val glView = win.glView
        val screen = glView.screen
        val stage = glView.stage
        screen.onAfterLayout.remove2(afterLayoutListener)
        indicator.sizeChanged.remove2(indicatorResizeListener)
        indicator.changeEvent.remove2(indicatorListener)
        stage.stageChanged.remove2(layoutListener)
        glView.glRoot.screen.visibilityChanged.remove2(fingerVisibilityListener)
        // The parent checks let a repeated call skip removals that already happened, but
        // onFinished still dispatches on every call.
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        onFinished.dispatch(null)
    }

    private fun positionFinger() {
        // Does no work while hidden; refreshVisibility calls this again as soon as the hint shows.
        if (!fingerImage.isVisible) return
        if (indicator.parent == null) return
        val glView = win.glView
        val stage = glView.stage
        val screen = glView.screen
        val s = stage.helper.pixelRatio
        indicator.validate()
        // Anchors 2 pixel-ratio units below the indicator's bottom-left corner, or its
        // bottom-right corner for right-to-left text.
        val localX = if (Strings.isRtl) indicator.x + indicator.width else indicator.x
        val localY = indicator.y + indicator.height + 2 * s
        val p = MutablePoint(localX, localY)
        // The indicator and the finger have different parents, so the point passes through global
        // coordinates into the finger's parent space.
        indicator.requireParent().localToGlobal(p, p)
        fingerImage.requireParent().globalToLocal(p, p)
        fingerImage.x = p.x
        fingerImage.y = p.y
        // Tilts the finger by π/4 radians (45°), mirrored to −45° for right-to-left layouts.
        fingerImage.rotation = if (Strings.isRtl) (Math.PI * 0.25f).toFloat() * -1 else (Math.PI * 0.25f).toFloat()
        // The label is applied, its width is capped, then it is invalidated and applied again, so
        // the width read below uses the new cap. With ratio 2 on a 1000-wide stage, the cap is
        // min(980, 600) = 600.
        descriptionLabel.apply()
        descriptionLabel.ensureTextField().setWidthLimit(Math.min(stage.stageWidth - 10 * s, 300 * s))
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        // Centres the label horizontally: a 500-wide label on that stage gets x = 500 − 250 = 250.
        val descriptionX = (stage.stageWidth / 2 - descriptionLabel.width / 2).toInt()
        // Each term is truncated on its own: ratio 1.5 and HUD height 100 give 137 + 75 = 212.
        val descriptionY = (screen.hud.height + 25 * s).toInt() + (50 * s).toInt()
        descriptionLabel.x = descriptionX.toFloat()
        descriptionLabel.y = descriptionY.toFloat()
    }

    private fun createViews() {
        val glView = win.glView
        val screen = glView.screen
        val stage = glView.stage
        val helper = stage.helper
        val atlas = helper.pixelRatio
        fingerScale = TutorialParams.scale
        // Without a UI atlas the finger frame cannot be looked up, so this throws
        // IllegalStateException.
        val pixiStage = stage.uiAtlas ?: throw IllegalStateException("Required value was null.")
        fingerImage = pixiStage.requireFrame(FINGER_TEXTURE_NAME)
        // The pivot sits 72 units along the top edge, so that point lands on the anchor and the
        // rotation turns around it.
        fingerImage.pivotX = FINGER_PIVOT_X
        fingerImage.pivotY = 0.0f
        fingerImage.scaleX = atlas * fingerScale
        fingerImage.scaleY = atlas * fingerScale
        stage.addChild(fingerImage)
        val label = ButtonControl()
        label.alphaKey = "alpha"
        label.colorKey = "color"
        label.isEnabled = false
        label.fontStyle = helper.requiredController.fontStyle
        label.model = screen.hudReadConflict
        descriptionLabel = label
        screen.addChild(label)
        val description = Strings.localize("Tap the temperature to reveal weather information")
        descriptionLabel.setText(description)
        stage.stageChanged.add2(layoutListener)
        // Places the views once now; the listeners added next keep them in place after later
        // layouts.
        positionFinger()
        screen.onAfterLayout.add2(afterLayoutListener)
        indicator.sizeChanged.add2(indicatorResizeListener)
        indicator.changeEvent.add2(indicatorListener)
        glView.glRoot.screen.visibilityChanged.add2(fingerVisibilityListener)
        refreshVisibility()
    }

    private fun refreshVisibility() {
        val moment: Moment = win.glModel.model.moment
        val glView = win.glView
        val screen = glView.screen
        val glRootScreen = glView.glRoot.screen
        val folder = screen.inspectorFolderController.inspectorFolder
        val isExpanded = indicator.isExpanded
        // All four must hold: the indicator is expanded, the inspector folder is closed, the
        // moment shows live time, and the wait screen is hidden.
        val shouldShow = isExpanded
                && !folder.isOpen()
                && moment.isPlay()
                && !glRootScreen.isVisible
        if (fingerImage.isVisible == shouldShow) return
        fingerImage.isVisible = shouldShow
        descriptionLabel.isVisible = shouldShow
        positionFinger()
        // The pulse timer runs only while the hint shows, and once the hint hides the folder is
        // set back to fully opaque.
        timer.setActive(shouldShow)
        if (!shouldShow) {
            inspectorFolder.alpha = 1.0f
        }
    }

    private val layoutListener: EventListener<Any?> = EventListener { _: Any? -> positionFinger() }

    private val afterLayoutListener: EventListener<Event?> = EventListener { _: Event? -> positionFinger() }

    private val indicatorResizeListener: EventListener<Event> =
        EventListener { _: Event -> positionFinger() }

    private val indicatorListener: EventListener<Any?> = EventListener { _: Any? -> refreshVisibility() }

    private val momentListener: EventListener<Event> = EventListener { _: Event -> refreshVisibility() }

    private val inspectorTouchListener: EventListener<Any?> =
        EventListener { _: Any? -> completeTutorial() }

    private val fingerVisibilityListener: EventListener<Event> =
        EventListener { _: Event -> refreshVisibility() }

    // Pulses the inspector folder alpha between 0.2 and 1 once per second
    private val pulseListener: EventListener<Event> = EventListener { _: Event ->
        val phase = (((Clock.now() % 1000L).toFloat() / 1000L) - 0.5f).absoluteValue
        val alpha = phase * 0.8f * 2.0f + 0.2f
        inspectorFolder.alpha = alpha
    }

    fun dismiss() {
        hideGuide()
    }

    fun start() {
        // A second call is only reported, and the rest of start still runs.
        if (started) {
            ErrorReporter.Debug.report(
                IllegalStateException("TutorialInspectorTouchController.start() for the second time")
            )
        }
        started = true
        Analytics.logEvent("tut_inspector_touch_start", null)
        val screen = win.glView.screen
        indicator = screen.inspectorFolderController.indicator
        win.glModel.model.moment.onChange.add2(momentListener)
        inspectorFolder = screen.inspectorFolderController.inspectorFolder
        inspectorFolder.inspectorChanged.add2(inspectorTouchListener)
        // Ticks every 16 ms; refreshVisibility later switches it on and off with setActive.
        timer = DelayTimer(16L)
        timer.signal.add2(pulseListener)
        timer.start()
        createViews()
    }

    // The names this controller reads, pointed at the parts of the window that stand for them.

    private val GlView.stage: Stage
        get() = checkNotNull(renderer.stage)

    /** The window's root layer over the landscape: the wait screen's controller. */
    private val GlView.glRoot: GlController
        get() = controller

    /**
     * The wait screen that refreshVisibility checks: the hint stays hidden while this screen is
     * visible.
     */
    private val GlController.screen: WaitScreen
        get() = waitScreen

    private val GlModel.model: MomentModel
        get() = momentModel

    /** Time runs as it does now: the moment shows live time. */
    private fun Moment.isPlay(): Boolean = isLive()

    private val Stage.stageChanged
        get() = layoutChanged

    private val Stage.stageWidth: Float
        get() = width

    private val UiManager.requiredController: SkinRegistry
        get() = getRequiredController()

    private val SkinRegistry.fontStyle: FontStyle
        get() = mediumFontStyle

    private val InspectorFolderController.indicator: TemperatureIndicator
        get() = temperature

    /**
     * The sheet container whose alpha pulses and whose motion signal completes the tutorial.
     */
    private val InspectorFolderController.inspectorFolder: BackgroundControl
        get() = getContainer()

    /** Touches on the inspector sheet. */
    @Suppress("UNCHECKED_CAST")
    private val BackgroundControl.inspectorChanged: Signal<Any?>
        get() = onMotion as Signal<Any?>

    /** The sheet's folder shows the inspector card. */
    private fun BackgroundControl.isOpen(): Boolean = isExpanded()

    private val TemperatureIndicator.isExpanded: Boolean
        get() = isExpanded()

    private var ButtonControl.isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    private fun ButtonControl.setText(value: String) {
        text = value
    }

    private fun TextField.setWidthLimit(value: Float) {
        maxWidth = value
    }

    /** An atlas image in a container of its own, unless the atlas built it as a container. */
    private fun SpriteTree.requireFrame(name: String): DisplayObjectContainer {
        // An object that is already a container is returned as it is; otherwise a new container
        // wraps it, and pivot and scale then apply to the wrapper.
        val dob = requireDisplayObject(name)
        return dob as? DisplayObjectContainer ?: DisplayObjectContainer().also { it.addChild(dob) }
    }

    private companion object {
        private const val FINGER_TEXTURE_NAME = "finger"
        private const val FINGER_PIVOT_X = 72.0f
    }
}
