/*
 * Skin registry that gives buttons and panels padding, minimum sizes, fonts and a nine-slice
 * round-rect background, all scaled by the UI manager's pixel ratio, which is read once in init. A
 * ButtonControl named yo-transparent-button gets only the dimensions; other buttons and all panels
 * also get a tinted background skin. The appliers read background only when applySkin runs them,
 * after construction.
 */
package app.layout2

import app.menu.FontStyle
import config.FeatureFlags
import app.ui.texture.RoundRectSkin
import rs.lib.mp.gl.display.NineSliceSprite
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import kotlin.math.roundToInt

class DefaultSkin(uiManager: UiManager) : SkinRegistry() {
    private var scale = 1f
    private val background: RoundRectSkin
    private inner class ButtonSkinApplier : SkinInitializer() {

        override fun apply(control: Control) {
            val rsButton = control as ButtonControl
            rsButton.fontStyle = smallFontStyle
            applyDimensions(rsButton)
            // Each control gets its own sprite and ControlSkin, built from the shared background.
            val sprite = NineSliceSprite(background)
            val skin = ControlSkin(sprite)
            skin.name = "skin"
            skin.setNormalColor(4748965)
            skin.normalAlpha = 0.8f
            skin.setPressedAlpha(0.4f)
            rsButton.upSkin = skin
        }
    }
    /** A transparent button has no background: it keeps the skin that its owner gives it. */
    private inner class TransparentButtonSkinApplier : SkinInitializer() {
        override fun apply(control: Control) {
            applyDimensions(control as ButtonControl)
        }
    }
    private inner class ToggleSkinApplier : SkinInitializer() {
        override fun apply(control: Control) {
            // A PanelControl is passed to applyDimensions, which takes a ButtonControl.
            val rsButton = control as PanelControl
            applyDimensions(rsButton)
            val sprite = NineSliceSprite(background)
            val skin = ControlSkin(sprite)
            skin.name = "skin"
            skin.setNormalColor(4748965)
            skin.normalAlpha = 0.8f
            rsButton.upSkin = skin
            // Set after applyDimensions, so panels end up with the small font instead of the
            // medium one that applyDimensions assigns.
            rsButton.fontStyle = smallFontStyle
        }
    }
    init {
        // Assigned first because the font sizes and the nine-slice grid read scale.
        scale = uiManager.pixelRatio
        registerHandler(handler = ButtonSkinApplier(), handlerClass = ButtonControl::class)
        registerHandler(handler = ToggleSkinApplier(), handlerClass = PanelControl::class)
        registerHandler(TransparentButtonSkinApplier(), ButtonControl::class, "yo-transparent-button")
        val families = FontFamilies
        smallFontStyle = FontStyle(families.defaultFont(), smallFontSize)
        mediumFontStyle = FontStyle(families.defaultFont(), mediumFontSize)
        val stage = Stage.getInstance()!!
        val region = checkNotNull(checkNotNull(stage.uiAtlas).getRegion("round-rect"))
        // At pixel ratio 2 the grid is (24, 24, 8, 10).
        val scale9grid = Rect2(12f * scale, 12f * scale, 4f * scale, 5f * scale)
        background = RoundRectSkin(region, scale9grid)
    }

    /**
     * Empty, so clearHandlers leaves this skin with no handlers; the ones registered in init are
     * not added again.
     */
    override fun initSkin() {
    }

    /**
     * Recomputed on each read. At scale 1.5 this gives 32 on large screens (31.5 rounded) and 27
     * otherwise.
     */
    private val mediumFontSize: Int
        get() {
            return if (FeatureFlags.isLargeScreen() || FeatureFlags.isExtraLargeScreen()) {
                (21f * scale).roundToInt()
            } else {
                (18f * scale).roundToInt()
            }
        }
    /**
     * At scale 1.5 this gives 23 on small screens (22.5 rounded) and 26 otherwise.
     */
    private val smallFontSize: Int
        get() {
            return if (FeatureFlags.isSmallScreen()) {
                (15f * scale).roundToInt()
            } else {
                (17f * scale).roundToInt()
            }
        }

    /**
     * At scale 2 a control gets padding of 8 at top and bottom and 16 at each side, and a minimum
     * size of 84 by 84.
     */
    private fun applyDimensions(control: ButtonControl) {
        control.topPadding = 4 * scale
        control.bottomPadding = 4 * scale
        control.leftPadding = 8 * scale
        control.rightPadding = 8 * scale
        control.iconGap = 6 * scale
        control.minWidth = 42 * scale
        control.minHeight = 42 * scale
        control.fontStyle = mediumFontStyle

        control.alphaKey = "alpha"
        control.colorKey = "color"
    }
}
