/*
 * Runs an on-screen tutorial that teaches the user to collapse the HUD by dragging it upward and
 * to expand it by tapping the temperature. start() picks the first stage from the HUD state and
 * mode, adds a finger image, a description label and a hidden close button to the screen, and
 * hooks listeners onto the ticker, the screen's layout signal and the inspector sheet. Each tick
 * animates the finger (stage 1) or pulses the sheet's alpha (stage 2), and each layout pass
 * repositions the overlay and can advance the stage. finish() detaches everything and dispatches
 * finishedEvent; setMode must come before start() to affect the starting stage.
 */
package app.feature

import settings.AppSettings
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import app.landscape.widget.TemperatureIndicator
import app.screen.Hud
import app.layout2.ButtonControl
import app.screen.InspectorFolderController.SheetContainer as BackgroundControl
import app.screen.InspectorFolderController.FolderView as Inspector
import app.bridge.Analytics
import core.Clock
import core.Logger
import app.screen.TimeBarController.TimeBarView as StripeControl
import timing.Ticker
import app.tutorial.TutorialParams as ScreenScale
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import i18n.Strings
import yo.app.MainActivity2
import kotlin.math.abs
import app.gl.GlView
import app.layout2.SkinRegistry
import app.layout2.UiManager
import app.menu.FontStyle
import app.screen.InspectorFolderController
import app.screen.Screen
import app.screen.TimeBarController
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.Stage
import tooltip.LabelControl
import yo.lib.mp.model.options.UiOptions

/**
 * Built around the activity whose glView supplies the screen, the landscape stage, the renderer
 * ticker and the UI atlas.
 */
class TutorialHudSwipeController(win: MainActivity2) {
    private val window = win
    @JvmField
    val finishedEvent = Signal<Any?>()
    /**
     * DEFAULT_MODE or ALTERNATE_MODE; start() reads it to choose the first stage and the close
     * delay, and the stage 2 handler reads it to decide whether an expand ends the tutorial.
     */
    private var mode = DEFAULT_MODE

    fun setMode(value: Int) {
        if (mode == value) return
        mode = value
    }

    /**
     * 1 teaches dragging the expanded HUD up, 2 teaches tapping the temperature; it stays 0 until
     * start().
     */
    private var stage = 0
    /**
     * Stage chosen in start(), which sets the goal: starting at 1 ends after collapse then expand,
     * starting at 2 in default mode ends after expand then collapse.
     */
    private var initialStage = 0
    private var finished = false
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: ButtonControl
    private lateinit var closeButton: ButtonControl
    private var fingerScale = 0f
    /**
     * Countdown in milliseconds before the close button appears, or -1 when idle; the tick
     * listener subtracts ticker.elapsed from it.
     */
    private var closeDelayTimer = -1L
    private lateinit var hud: Hud
    private lateinit var inspectorFolder: BackgroundControl
    private lateinit var inspector: Inspector
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: StripeControl
    private lateinit var ticker: Ticker
    /**
     * Zero point of the 2000 ms finger cycle; resetting it restarts the drag at phase 0.
     */
    private var startTime = 0L
    private var fingerX = 0f
    /**
     * startY and endY are the drag's start and end in the finger's parent coordinates, set by
     * stage 1 layout.
     */
    private var startY = 0f
    private var endY = 0f
    private val interpolator: Interpolator = AccelerateInterpolator()
    private var started = false

    private val onLayoutListener = object: EventListener<Event?> {
        override fun onEvent(event: Event?) {
            updateLayout()
        }
    }

    private val onHudExpandListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // The sheet's button is the temperature indicator, so this clears any pressed look it
            // kept after the tap.
            inspectorFolder.button.isPressed = false
            updateFingerVisibility()
        }
    }

    private val onHudChangedListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateFingerVisibility()
            // Stage 1 waits for a collapse and stage 2 for an expand; any other HUD state leaves
            // the stage as it is.
            if (stage == 1) {
                if (!hud.isExpanded) {
                    if (initialStage == 2) {
                        reportSwipeDone()
                        return
                    }
                    else {
                        stage = 2
                        // Resets the finger to its base scale because the stage 1 animation left
                        // it scaled between 1.0 and 1.3.
                        val pixelRatio = window.glView.landscape.uiManager.pixelRatio
                        fingerImage.scaleX = fingerScale * pixelRatio
                        fingerImage.scaleY = fingerScale * pixelRatio
                        updateDescriptionText()
                    }
                }
            } else if (stage == 2) {
                if (hud.isExpanded) {
                    Analytics.track("tut_hud_swipe_expand", null)
                    if (initialStage == 1 || mode == ALTERNATE_MODE) {
                        reportSwipeDone()
                        return
                    } else {
                        stage = 1
                        // The close button gets a fresh 2 second delay only if an earlier stage 1
                        // has not already shown it.
                        if (!closeButton.isVisible) closeDelayTimer = 2000L
                        updateFingerVisibility()
                        animateFinger()
                        updateDescriptionText()
                    }

                }
            }
            // Repositions the finger and label for the stage that is now current.
            updateLayout()
        }
    }

    private val onInspectorListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Only when the user already collapsed the HUD in this run, touching the sheet removes
            // the label; parent?. makes a repeated touch a no-op.
            if (stage == 2 && initialStage == 1) {
                descriptionLabel.parent?.removeChild(descriptionLabel)
            }
        }
    }

    private val onCloseClickListener = object: EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (stage == 1) {
                // Zeroing the offset moves the HUD back to its laid-out y before the tutorial
                // tears down.
                hud.bar.offset = 0f
            }
            Analytics.track("tut_hud_swipe_close", null)
            finish()
        }
    }

    private val onTickListener = object: EventListener<Event?> {
        override fun onEvent(event: Event?) {
            val dt = ticker.elapsed
            if (closeDelayTimer != -1L) {
                closeDelayTimer -= dt
                if (closeDelayTimer < 0L) {
                    closeDelayTimer = -1L
                    if (stage == 1) {
                        closeButton.isVisible = true
                    }
                }
            }
            if (stage == 1) {
                animateFinger()
            } else if (stage == 2 && !hud.isShown) {
                // x runs from 0 to 1 each wall-clock second; alpha is 1.0 at x=0, falls to 0.2 at
                // x=0.5 and climbs back, e.g. x=0.25 gives 0.25*1.6+0.2 = 0.6.
                val x = (System.currentTimeMillis() % 1000).toFloat() / 1000f
                val alpha = abs(x - 0.5f) * 0.8f * 2.0f + 0.2f;
                inspectorFolder.alpha = alpha
            }
        }
    }

    private fun updateLayout() {
        // After finish() the overlay may already be removed, so layout passes stop here.
        if (finished) return
        val screen = window.glView.screen
        val landscape = window.glView.landscape
        val pixelRatio = landscape.uiManager.pixelRatio
        val portrait = landscape.width < landscape.height
        // The drag starts at the centre of the open inspector, else of the visible time bar, else
        // of the temperature, converted from that view's parent into the finger's parent.
        if (stage == 1) {
            var globalPos = MutablePoint()
            if (inspectorFolder.isExpanded) {
                globalPos.x = inspector.x + inspector.width / 2
                globalPos.y = inspector.y + inspector.height / 2
                (inspector.requireParent()).localToGlobal(globalPos, globalPos)
            }
            else {
                if (timeBar.isVisible) {
                    globalPos.x = (timeBar.x + timeBar.width / 2)
                    globalPos.y = (timeBar.y + timeBar.height / 2)
                    (timeBar.requireParent()).localToGlobal(globalPos, globalPos)
                }
                else {
                    globalPos.x = (indicator.x + indicator.width / 2)
                    globalPos.y = (indicator.y + indicator.height / 2)
                    (indicator.requireParent()).localToGlobal(globalPos, globalPos)
                }
            }

            (fingerImage.requireParent()).globalToLocal(globalPos, globalPos)
            // startTime is reset only when the target x moves, so repeated layout passes do not
            // restart a cycle in progress.
            if (fingerX != globalPos.x) {
                fingerX = globalPos.x
                startTime = System.currentTimeMillis()
            }
            startY = globalPos.y
            // A negative y two finger heights up sends the finger past the top edge of its parent.
            endY = -DisplayUtil.heightOf(fingerImage) * 2
            animateFinger()
        } else if (stage == 2) {
            // Validated first so the indicator's width and height are current before the point
            // 2*pixelRatio below its bottom centre is taken.
            indicator.validate()
            var globalPos = MutablePoint(indicator.x + indicator.width / 2f, indicator.y + indicator.height + 2 * pixelRatio)
            (indicator.requireParent()).localToGlobal(globalPos, globalPos)
            (fingerImage.requireParent()).globalToLocal(globalPos, globalPos)
            fingerImage.x = globalPos.x
            fingerImage.y = globalPos.y
        }

        // Applied, width-limited, invalidated and applied again so the label's width reflects the
        // wrapped text before it is centred; e.g. landscape 1080 wide at ratio 3 gives min(1050,
        // 900) = 900.
        descriptionLabel.apply()

        var textField = checkNotNull(descriptionLabel.textField)
        textField.maxWidth = (landscape.width - 10 * pixelRatio).coerceAtMost(300f * pixelRatio)
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        
        val x = (landscape.width / 2 - descriptionLabel.width / 2).toInt()
        val hud = screen.hud
        // bar.top is the HUD's laid-out y without the tutorial offset, so the label does not bob
        // with the animated HUD.
        var y = (hud.height + this.hud.bar.top).toInt()
        // On a tablet in landscape the label goes 25*pixelRatio under the time bar instead of
        // under the HUD.
        if (AppSettings.isTablet() && !portrait) {
            val timeBar = screen.timeBars.timeBar
            y = (timeBar.y + timeBar.height + 25 * pixelRatio).toInt()
        }
        y += ((if (stage == 1) 25 else 50) * pixelRatio).toInt()
        descriptionLabel.x = x.toFloat()
        descriptionLabel.y = y.toFloat()

        closeButton.apply()
        // Centres the close button on the label's top-right corner.
        closeButton.x = x + descriptionLabel.width - closeButton.width / 2
        closeButton.y = y - closeButton.height / 2f
    }

    private fun animateFinger() {
        val pixelRatio = window.glView.landscape.uiManager.pixelRatio
        val currentTime = System.currentTimeMillis()
        val ms = currentTime - startTime
        if (fingerImage.isVisible) {
            // Phase in 0..1 over 2000 ms; abs keeps it non-negative if ms comes out negative.
            var phase = abs((ms % 2000f) / 2000f)
            var x = fingerX
            var y: Float
            var scale = 1.3f
            // Phases 0 to 0.2 hold at 1.3 scale, 0.2 to 0.4 shrink to 1.0 (at 0.3 scale is 1.3 -
            // 0.03/0.2 = 1.15), and 0.4 to 1 drag upward.
            if ((phase).toDouble() < 0.2) {
                y = startY
            }
            else if (phase < 0.4) {
                y = startY
                scale -= (0.3f * (phase - 0.2f)) / 0.2f
            }
            else {
                // AccelerateInterpolator returns t squared here, so at phase 0.7 (t = 0.5) the
                // finger is a quarter of the way to endY.
                var interpolation = interpolator.getInterpolation((phase - 0.4f) / 0.6f)
                y = startY + (endY - startY) * interpolation
                scale = 1.0f
            }
            fingerImage.x = x
            fingerImage.y = y
            fingerImage.scaleX = fingerScale * scale * pixelRatio
            fingerImage.scaleY = fingerScale * scale * pixelRatio
            // hudAlpha is 1 outside the drag and runs 0 to 1 during it.
            var hudAlpha = if (phase.toDouble() > 0.4 && phase < 1.0f)
                (phase - 0.4f) / 0.6f
            else
                1.0f
            // The offset is 0 at the ends of the drag and lowest at its middle, e.g. with ratio 2
            // the HUD rises 75 pixels at phase 0.7 and then returns.
            hud.bar.offset = (abs(hudAlpha - 0.5f) - 0.5f) * 75 * pixelRatio
        }
    }

    private fun updateDescriptionText() {
        // The English strings serve as lookup keys for Strings.get.
        val text = if (stage == 1)
            Strings.get("To hide weather information, drag it upwards")
        else
            Strings.get("Tap the temperature to reveal weather information")

        descriptionLabel.text = text
    }

    private fun updateFingerVisibility() {
        val isHudShown = hud.isShown
        // isShown is true while the inspector sheet is in transition, so the finger hides while
        // the sheet moves.
        val isVisibleTarget = !isHudShown
        if (fingerImage.isVisible == isVisibleTarget) return
        startTime = System.currentTimeMillis()
        fingerImage.isVisible = isVisibleTarget
        // The tick pulse stops while the sheet moves, so full opacity is restored here.
        if (stage == 2 && isHudShown) inspectorFolder.alpha = 1f
    }

    private fun reportSwipeDone() {
        Analytics.track("tut_hud_swipe_done", null)
        finish()
    }

    private fun finish() {
        // Set before cleanup so later layout passes skip updateLayout.
        finished = true
        // Teardown runs only after start(), so finishing an unstarted controller just dispatches
        // the event.
        if (started) {
            started = false
            ticker.tickSignal.remove(onTickListener)
            hud.expandedSignal.remove(onHudExpandListener)
            hud.changedSignal.remove(onHudChangedListener)
            inspectorFolder.alpha = 1.0F
            inspectorFolder.clickSignal.remove(onInspectorListener)
            window.glView.screen.onAfterLayout.remove(onLayoutListener)
            // requireParent needs the finger to still be on the screen; start() attached it.
            fingerImage.requireParent().removeChild(fingerImage)
            descriptionLabel.parent?.removeChild(descriptionLabel)
            closeButton.clickSignal.remove(onCloseClickListener)
            closeButton.parent?.removeChild(closeButton)
        }
        finishedEvent.dispatch(null)
    }

    fun start() {
        if (started) Logger.logError(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        started = true
        Analytics.track("tut_hud_swipe_start", null)
        val screen = window.glView.screen
        val landscape = window.glView.landscape
        val uiManager = landscape.uiManager
        val pixelRatio = uiManager.pixelRatio
        finished = false
        // hud must be assigned before the listeners run, since they read it.
        hud = screen.hud
        hud.expandedSignal.add(onHudExpandListener)
        hud.changedSignal.add(onHudChangedListener)
        val widgets = screen.landscapeWidgets
        indicator = widgets.indicator
        inspector = widgets.inspector
        // checkNotNull throws if the screen has no inspector container.
        inspectorFolder = checkNotNull(widgets.inspectorFolder)
        inspectorFolder.clickSignal.add(onInspectorListener)
        timeBar = screen.timeBars.timeBar
        fingerScale = ScreenScale.scale
        val atlas = checkNotNull(window.atlas)
        fingerImage = atlas.requireFrame("finger")
        // Positions set later refer to the frame's point at x 72, y 0.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * pixelRatio
        fingerImage.scaleY = fingerScale * pixelRatio
        screen.addChild(fingerImage)

        descriptionLabel = ButtonControl()
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        // Disabled so the label only displays text.
        descriptionLabel.enabled = false
        descriptionLabel.setFontSize(uiManager.requiredController.fontSize)
        // Replaces the style setFontSize built with the skin's medium style from the screen's
        // stage.
        descriptionLabel.fontStyle = screen.fontStyle
        screen.addChild(descriptionLabel)
        closeButton = ButtonControl()
        closeButton.name = "close-button"
        closeButton.initialize()
        closeButton.minWidth = 50*pixelRatio
        closeButton.minHeight = 50*pixelRatio
        screen.addChild(closeButton)
        // Hidden until the close delay ends during stage 1.
        closeButton.isVisible = false

        closeButton.clickSignal.add(onCloseClickListener)
        if (mode == DEFAULT_MODE) {
            // In default mode an expanded HUD means stage 1, so the 2 second close delay starts
            // here.
            if (hud.isExpanded) closeDelayTimer = 2000L
        }

        screen.onAfterLayout.add(onLayoutListener)
        stage = 1
        // A collapsed HUD or ALTERNATE_MODE starts at stage 2; ALTERNATE_MODE with an expanded HUD
        // is logged and still starts at stage 2.
        if (!hud.isExpanded || mode == ALTERNATE_MODE) {
            if (hud.isExpanded) Logger.logError(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            stage = 2
        }
        initialStage = stage
        updateDescriptionText()
        startTime = System.currentTimeMillis()
        ticker = screen.owner.window.ticker
        ticker.tickSignal.add(onTickListener)
        // Visibility is settled before the first layout, which only animates a visible finger.
        updateFingerVisibility()
        updateLayout()
    }

    fun stop() {
        // The finished guard keeps a second stop(), or one after a completed swipe, from
        // dispatching finishedEvent again.
        if (!finished) {
            finish()
        }
    }

    fun getFinishedEvent(): Signal<Any?> {
        return finishedEvent
    }

    // The names this controller reads, pointed at the parts of the screen that stand for them: the
    // HUD's expanded state is the option its content follows (UiOptions.Hud), the inspector folder
    // is the inspector sheet under the HUD, and the time bar is the screen's time bar.

    /** The HUD is expanded while its weather information shows. */
    private val Hud.isExpanded: Boolean
        get() = UiOptions.Hud.isVisible

    /** The user drags the HUD's inspector sheet between expanded and collapsed. */
    private val Hud.isShown: Boolean
        get() = screen.inspectorFolderController.isInTransition()

    /** The screen lays out again after the HUD changes, so its layout pass tells of the change. */
    @Suppress("UNCHECKED_CAST")
    private val Hud.changedSignal: Signal<Any?>
        get() = screen.onAfterLayout as Signal<Any?>

    /**
     * Both HUD signals and the layout listener's signal are screen.onAfterLayout, so every layout
     * pass runs all three listeners.
     */
    @Suppress("UNCHECKED_CAST")
    private val Hud.expandedSignal: Signal<Any?>
        get() = screen.onAfterLayout as Signal<Any?>

    /**
     * The HUD's panel as the swipe hint moves it: [offset] shifts it up (negative) from the place
     * where the layout put it, [top] is that place.
     */
    private inner class HudBar {
        var offset = 0f
            set(value) {
                // Moves the HUD by the change only, so offsets of -10 then -30 shift it by -10
                // then -20, and 0 puts it back.
                hud.y += value - field
                field = value
            }
        val top: Float
            get() = hud.y - offset
    }

    /**
     * One shared instance, so offset and top stay consistent across calls.
     */
    private val hudBar = HudBar()

    private val Hud.bar: HudBar
        get() = hudBar

    /** Touches on the inspector sheet. */
    @Suppress("UNCHECKED_CAST")
    private val BackgroundControl.clickSignal: Signal<Any?>
        get() = onMotion as Signal<Any?>

    /** The button that unfolds the sheet: the temperature in its header. */
    private val BackgroundControl.button: LabelControl
        get() = indicator

    private val BackgroundControl.isExpanded: Boolean
        get() = isExpanded()

    private var LabelControl.isPressed: Boolean
        get() = isPressed()
        set(value) = setPressed(value)

    /**
     * The button's pressed signal serves as its click.
     */
    @Suppress("UNCHECKED_CAST")
    private val ButtonControl.clickSignal: Signal<Event?>
        get() = pressed as Signal<Event?>

    /** The HUD's weather widgets: the temperature, the inspector card and its sheet. */
    private val Screen.landscapeWidgets: InspectorFolderController
        get() = inspectorFolderController

    private val InspectorFolderController.indicator: TemperatureIndicator
        get() = temperature

    private val InspectorFolderController.inspector: Inspector
        get() = getFolderView()

    private val InspectorFolderController.inspectorFolder: BackgroundControl
        get() = getContainer()

    private val Screen.timeBars: TimeBarController
        get() = timeBarController

    private val TimeBarController.timeBar: StripeControl
        get() = getTimeBar()

    /** The landscape fills the GL view's stage. */
    private val GlView.landscape: Stage
        get() = checkNotNull(renderer.stage)

    private val Screen.owner: GlView
        get() = window.glView

    /** The renderer's frame clock ticks the tutorial. */
    private val GlView.window: MpPixiRenderer
        get() = renderer

    private val Screen.fontStyle: FontStyle
        get() = requireStage().uiManager.getRequiredController().mediumFontStyle

    private val UiManager.requiredController: SkinRegistry
        get() = getRequiredController()

    private val SkinRegistry.fontSize: Int
        get() = mediumFontStyle.size

    /** The label's font: the skin's medium typeface at the given size. */
    private fun ButtonControl.setFontSize(size: Int) {
        val registry = window.glView.landscape.uiManager.requiredController
        // Copies the medium style with only the size changed.
        fontStyle = registry.mediumFontStyle.copy(size = size)
    }

    /** The window's UI atlas, which the stage loaded for the controls. */
    private val MainActivity2.atlas: SpriteTree?
        get() = glView.renderer.stage?.uiAtlas

    /** An atlas image in a container of its own, unless the atlas built it as a container. */
    private fun SpriteTree.requireFrame(name: String): DisplayObjectContainer {
        val dob = requireDisplayObject(name)
        // A frame that is not already a container is wrapped so pivot, scale and position can be
        // set on the result.
        return dob as? DisplayObjectContainer ?: DisplayObjectContainer().also { it.addChild(dob) }
    }

    companion object {
        /**
         * DEFAULT_MODE starts from the HUD's state; ALTERNATE_MODE always starts at stage 2 and
         * ends on the first expand.
         */
        val DEFAULT_MODE = 0
        val ALTERNATE_MODE = 1
    }
}
