/*
 * Shows a two-button alarm prompt, builds it on the first show() and hides it when a button is
 * pressed or reset() is called. show() starts one animator per button, fades the panel in and
 * raises the screen's prompt flags. hide() undoes each of those steps and then dispatches
 * dismissedEvent. A press stores the chosen action in pendingAction before hiding, so
 * dismissedEvent listeners can read it. hide() and reset() need show() to have run once, because
 * they use lateinit fields that only createView() sets.
 */
package app.alarm

import app.landscape.widget.ButtonView
import app.layout.HorizontalLayout
import app.layout2.ButtonControl
import app.layout2.Control
import app.layout2.ControlSkin
import app.layout2.UiManager
import app.screen.Screen
import app.weather.landscape.WeatherStage
import i18n.Strings
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TextureBitmap
import settings.AppSettings
import tooltip.TooltipPanel

/**
 * Shows the alarm prompt with snooze and dismiss buttons.
 */
class AlarmPromptController(private val screen: Screen) {
    /**
     * Dispatched as the last step of every hide, whether a button or reset() caused it; after
     * reset() pendingAction is already -1 when listeners run.
     */
    @JvmField
    var dismissedEvent = Signal<Any?>()

    // -1 = none, 1 = snooze, 2 = dismiss
    @JvmField
    var pendingAction = -1

    /**
     * Set true by show() and false by hide(); only isVisible() reads it.
     */
    private var visible = false
    /**
     * Set before createView() runs, so createView() is reached at most once through show().
     */
    private var initialized = false
    /**
     * Assigned in createView() only; calling hide() or reset() before the first show() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var snoozeButtonController: PulseAnimator
    private lateinit var dismissButtonController: BellShakeAnimator
    private lateinit var view: Control

    /**
     * Stores the action before hide(), because hide() dispatches dismissedEvent and listeners read
     * pendingAction then.
     */
    private val snoozeListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            Log.debug("Snooze")
            pendingAction = 1
            hide()
        }

    }
    private val dismissListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            Log.debug("Dismiss")
            pendingAction = 2
            hide()
        }

    }

    /**
     * Clears the action before hiding, so dismissedEvent fires with pendingAction at -1.
     */
    fun reset() {
        pendingAction = -1
        hide()
    }

    private fun createButton(): ButtonControl {
        val button = ButtonControl()
        button.name = "alarm-prompt-button"
        return button
    }

    fun createView(): Control {
        val dpScale = screen.requireStage().uiManager.dpScale
        // The gap is 16 scaled units; with dpScale 2 it is 32, or 128 when the wide layout
        // quadruples it.
        val buttonSpacing = 16 * dpScale
        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        layout.setGap(if (AppSettings.isWideLayout()) 4 * buttonSpacing else buttonSpacing)
        val panel = TooltipPanel(layout)
        // view is assigned before the buttons are added, and alpha 0 makes show()'s fade start
        // from invisible.
        view = panel
        view.setAlpha(0f)
        val iconSizeLarge = 8 * dpScale
        val atlas = WeatherStage.getInstance().getAtlas()

        val snoozeButton = createButton()
        snoozeButton.init()
        snoozeButton.setIcon(TextureBitmap(atlas.getRegion("ic_snooze")))
        snoozeButton.setIconSize(iconSizeLarge)
        snoozeButton.setIconAlign(0)
        snoozeButton.getTitle().setText(Strings.translate("Snooze"))
        // The skin is the button's upSkin; 80 percent becomes a normalAlpha of 0.8.
        val snoozeSkin = snoozeButton.getSkin() as ControlSkin
        snoozeSkin.setColor(0x3375d7)
        snoozeSkin.setAlphaPercent(80)
        // Both animators run on the renderer's ticker and move the ButtonControl itself: this one
        // scales the snooze button, the other rotates the dismiss button.
        snoozeButtonController = PulseAnimator(screen.requireStage().renderer.ticker, snoozeButton)
        snoozeButton.pressed.add2(snoozeListener)

        // Snooze is added first, so it comes before dismiss in the horizontal layout.
        panel.addChild(ButtonView(snoozeButton))

        val dismissButon = createButton()
        dismissButon.init()
        dismissButon.setIcon(TextureBitmap(atlas.getRegion("ic_alarm_off")))
        dismissButon.setIconSize(iconSizeLarge)
        dismissButon.setIconAlign(0)
        dismissButon.getTitle().setText(Strings.translate("Dismiss"))
        val dismissSkin = dismissButon.getSkin() as ControlSkin
        dismissSkin.setColor(0x40aa2e)
        dismissSkin.setAlphaPercent(80)
        dismissButtonController = BellShakeAnimator(screen.requireStage().renderer.ticker, dismissButon)
        dismissButon.pressed.add2(dismissListener)
        panel.addChild(ButtonView(dismissButon))

        return getView()
    }

    fun getView(): Control {
        return view
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun show() {
        if (!initialized) {
            initialized = true
            createView()
        }
        // start() returns early when the animator is already running, so a repeated show() does
        // not restart its timing.
        snoozeButtonController.start()
        dismissButtonController.start()
        visible = true
        val view = getView()
        view.fadeTo(1f)
        screen.setPromptVisible(true)
        screen.setPromptActive(true)
        screen.invalidate()
    }

    /**
     * Animators stop before the fade, so each button is left at scale 1 or rotation 0 while it
     * fades out.
     */
    private fun hide() {
        visible = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        view.fadeTo(0f)
        screen.setPromptVisible(false)
        screen.setPromptActive(false)
        screen.invalidate()
        dismissedEvent.dispatch()
    }

    companion object
}

// The prompt's calls in the tree's control API: ButtonControl, ControlSkin, Control and the
// stage name these members otherwise.

private fun ButtonControl.init() = initialize()

private fun ButtonControl.setIcon(bitmap: TextureBitmap) {
    icon = bitmap
}

/**
 * The button's icon as a square of [size]; the icon is set first.
 */
private fun ButtonControl.setIconSize(size: Float) {
    // With no icon set this does nothing, so setIcon must come first.
    icon?.setSize(size, size)
}

/**
 * Where the icon stands beside the title (ButtonControl's labelAlign: 0 left, 1 centre).
 */
private fun ButtonControl.setIconAlign(align: Int) {
    labelAlign = align
}

private fun ButtonControl.getTitle() = ensureTextField()

private fun ButtonControl.getSkin() = upSkin

private fun ControlSkin.setColor(color: Int) = setNormalColor(color)

private fun ControlSkin.setAlphaPercent(percent: Int) {
    // The percent is turned into a 0–1 fraction: 80 gives 0.8.
    normalAlpha = percent / 100f
}

private fun Control.fadeTo(alpha: Float) = setAlphaAnimated(alpha)

private val UiManager.dpScale: Float
    get() = dpiScale

/**
 * Throws IllegalStateException when uiAtlas is null, which aborts createView() before any button
 * exists.
 */
private fun WeatherStage.getAtlas() = checkNotNull(uiAtlas)
