/*
 * Lays out a horizontal bar with an optional skin stretched behind it, a leading button on phones,
 * trailing buttons on tablets, and a title filling the gap between them. The constructor sizes
 * buttons by screen density, builds the primary button, adds a ButtonListener as the title and
 * initializes an OverflowButtonController. doLayout mirrors positions for right-to-left text, and
 * the insets shift the content.
 */
package app.tooltip

import app.layout2.ButtonControl
import app.layout2.Control
import log.Log2
import app.menu.FontStyle
import app.model.AppWindow
import app.screen.Screen
import settings.AppSettings
import i18n.Strings
import kotlin.math.floor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class ButtonBar(val screen: Screen) : Control() {
    private var skin: DisplayObject? = null
    private var title: Control? = null
    private var bottomInset = 0f
    private var rightInset = 0f
    var spacing = 14
    var buttonSize = 0

    lateinit var primaryButton: ButtonControl
    private var leftButton: ButtonControl? = null
    private val buttons: Array<ButtonControl>

    val screenState: AppWindow
        get() = screen.win

    private var menuModel: FontStyle? = null
    val listener: ButtonListener
    private val helper: OverflowButtonController

    init {
        val density = screen.requireStage().uiManager.dpiScale
        // For example, dpiScale 2 gives 96 pixels, or 140 on large screens.
        buttonSize = (48 * density).toInt()
        if (AppSettings.isLargeScreen()) {
            buttonSize = (70 * density).toInt()
        }

        primaryButton = ButtonControl()
        primaryButton.name = "yo-transparent-button"
        addChild(primaryButton)

        // The primary button sits at the leading edge (on phones) instead of in the trailing button row.
        if (!AppSettings.isTablet()) {
            leftButton = primaryButton
        }

        val tempButtons = mutableListOf<ButtonControl>()
        if (AppSettings.isTablet()) {
            tempButtons.add(primaryButton)
        }
        // On phones the array is empty, so the primary button is positioned only as leftButton.
        buttons = tempButtons.toTypedArray()

        listener = ButtonListener(this)
        // Because the listener becomes the title here, any later addTitle call only logs and
        // returns.
        addTitle(listener)
        helper = OverflowButtonController(this)
        helper.initialize()
    }

    fun setSkin(skin: DisplayObject) {
        this.skin?.let { removeChild(it) }
        this.skin = skin
        addChildAt(skin, 0)
        invalidate()
    }

    fun setMenuModel(menuModel: FontStyle?) {
        this.menuModel = menuModel
    }

    fun setRightInset(inset: Float) {
        rightInset = inset
    }

    fun addTitle(title: Control?) {
        if (this.title != null) {
            Log2.log("title is already added")
            return
        }
        this.title = checkNotNull(title)
        addChild(this.title!!)
        invalidate()
    }

    fun setBottomInset(inset: Float) {
        bottomInset = inset
    }

    override fun doDispose() {
        listener.dispose()
        helper.refreshSkin()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = getStage() ?: return
        // Layout waits until the bar has a stage and a nonzero width.
        if (getWidth() == 0f) return
        val barHeight = getHeight() - bottomInset
        val isRTL = Strings.isRtl
        val density = stage.uiManager.dpiScale
        // This is 0 for any density, so trailing buttons have no gaps between them.
        val spacingPx = (density * 0).toInt()

        skin?.let {
            it.setX(0f)
            it.setY(0f)
            DisplayUtil.setSizeOf(it, getWidth(), getHeight())
        }

        val direction = if (isRTL) -1f else 1f
        // startX is the leading edge: rightInset from the left in LTR, or width minus rightInset
        // in RTL.
        var startX = (if (isRTL) getWidth() - rightInset else floor((rightInset))).toInt()

        val leftBtn = leftButton
        if (leftBtn != null && leftBtn.isVisible()) {
            leftBtn.validate()
            leftBtn.setHeight(barHeight)
            leftBtn.setX(startX.toFloat())
            // Centers the button vertically below bottomInset: bottomInset 10, barHeight 100 and
            // height 40 give y 40.
            leftBtn.setY(floor(bottomInset.toDouble() + (barHeight / 2f - leftBtn.getHeight() / 2f)).toFloat())
            startX += (leftBtn.getWidth() * direction).toInt()
        }

        // Buttons are laid out from the trailing edge towards the title.
        var xPos = if (isRTL) 0 else getWidth().toInt()
        val spacing2 = (spacingPx * direction).toInt()
        // Reverse order puts the last button nearest the trailing edge.
        for (i in buttons.indices.reversed()) {
            val button = buttons[i]
            if (!button.isVisible()) continue
            button.setHeight(barHeight)
            button.validate()
            // In LTR, xPos is a right edge that moves left before each placement, so width 500
            // with 96-pixel buttons gives 404, then 308. In RTL, xPos is a left edge that moves
            // right after each placement.
            if (!isRTL) {
                xPos -= button.getWidth().toInt()
            }
            button.setX(xPos.toFloat())
            if (isRTL) {
                xPos += button.getWidth().toInt()
            }
            xPos -= spacing2
            button.setY(bottomInset)
        }

        title?.let { t ->
            t.validate()
            // abs keeps the width positive in RTL, where xPos lies left of startX.
            t.setWidth(kotlin.math.abs(xPos - startX).toFloat())
            t.setHeight(barHeight)
            t.validate()
            t.setX(startX.toFloat())
            t.setY(floor((bottomInset + barHeight / 2f - t.getHeight() / 2f)))
        }
    }

    override fun setInteractive(value: Boolean) {
        // On tablets leftButton is null, and the primary button is reached through buttons.
        super.setInteractive(value)
        leftButton?.setInteractive(value)
        for (button in buttons) {
            button.setInteractive(value)
        }
    }
}
