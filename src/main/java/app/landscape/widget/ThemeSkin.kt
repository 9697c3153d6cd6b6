/*
 * Builds the app's themed look: it derives pixel sizes from the UI manager's pixel ratio and the
 * size feature flags, and slices the stage's texture atlas into shared skin definitions. It also
 * registers one initializer per control class, or per class plus style name, with the SkinRegistry
 * base. The constructor does the loading and the registering. Each initializer's apply casts the
 * control it is handed to a concrete type. It then builds fresh sprites from the shared slice
 * definitions and sets skins, paddings, sizes and font styles on that control.
 */
package app.landscape.widget

import app.bridge.BuildFlags
import app.landscape.background.BackgroundControl
import app.breadcrumb.BreadcrumbControl
import app.landscape.control.DualSkin
import app.landscape.control.FrontBackControl
import app.landscape.control.TransparentControl
import app.landscape.control.UnsupportedControl
import app.landscape.crumb.CrumbControl
import app.weather.inspector.ColorFrameControl
import app.landscape.stripe.StripeControl
import app.layout2.ButtonControl
import app.layout2.Control
import app.layout2.ControlSkin
import app.layout2.PanelControl
import app.layout2.SkinRegistry
import app.layout2.UiManager
import app.locale.isRtl
import app.menu.FontStyle
import app.menu.TextFieldFactory
import app.screen.ProgressBarControl
import app.screen.RadarButton
import app.screen.ReportWeatherButton
import app.screen.TextControl
import app.screen.TintControl
import app.screen.TwoToneButtonControl
import config.FeatureFlags
import app.ui.texture.ButtonSkin
import app.ui.texture.RoundRectSkin
import app.tooltip.ButtonBar
import app.tooltip.ButtonListener
import math.FloatRounding.round
import app.weather.details.GradientControl
import app.weather.landscape.WeatherStage
import app.weather.panel.WeatherStatePanel
import rs.lib.mp.gl.display.NineSliceSprite
import rs.lib.mp.gl.display.StretchableBar
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureBitmap
import tooltip.LabelControl
import tooltip.Tooltip
import tooltip.TooltipSkin
import kotlin.math.floor

/**
 * The constructor reads uiManager.stage through getStage(), so that stage must already be a
 * WeatherStage with its atlas filled in when a ThemeSkin is built. Otherwise the cast or a region
 * lookup fails during construction.
 */
abstract class ThemeSkin(val uiManager: UiManager) : SkinRegistry() {
    /**
     * These three slice definitions are shared by every control skinned here; each apply wraps
     * them in a new NineSliceSprite, so controls never share display objects.
     */
    protected val roundRectSkin: RoundRectSkin
    protected val roundTabSkin: RoundRectSkin
    protected val roundTabInvertedSkin: RoundRectSkin

    protected val liveButtonSkin: ButtonSkin

    /**
     * Built from the "time-stripe-round" region and used by StripeInitializer for the bar placed
     * inside the time stripe.
     */
    protected val timeStripeSkin: ButtonSkin
    /**
     * The cursor, shadow and glow regions are fed to the stripe's label textures in
     * StripeInitializer.
     */
    protected val cursorTexture: RegionImage
    protected val cursorShadowTexture: RegionImage
    private val cursorDotTexture: RegionImage
    protected val cursorGlowTexture: RegionImage
    /**
     * Read on every access, so the value follows the current pixel ratio. Worked case at scale 2:
     * large gives round(52)=52, any other non-small gives 48, small gives 32. The large flag is
     * tested first, so it wins if both large and small report true.
     */
    private val dialogInset: Int
        get() {
            val scale = this.scale
            return when {
                FeatureFlags.isLarge() -> round(26 * scale)
                !FeatureFlags.isSmall() -> round(24 * scale)
                else -> round(16 * scale)
            }
        }
    /**
     * Uses the medium and large flags rather than the small flag: at scale 2 a device that is
     * neither medium nor large gets 36, and any other gets 42.
     */
    private val menuInset: Int
        get() {
            val scale = this.scale
            return if (!FeatureFlags.isMedium() && !FeatureFlags.isLarge()) round(
                18 * scale
            )
            else round(21 * scale)
        }
    /**
     * At scale 2 this gives 30 on small devices and 34 otherwise.
     */
    private val topInset: Int
        get() {
            val scale = this.scale
            return if (FeatureFlags.isSmall()) round(15 * scale) else round(17 * scale)
        }

    /**
     * Every size in this class is a design value times this ratio, so a ratio of 2 doubles every
     * padding, inset and minimum size.
     */
    protected val scale: Float
        get() {
            return uiManager.pixelRatio
        }

    /**
     * At scale 2, 24 on small devices and 36 otherwise.
     */
    protected val smallInset: Int
        get() {
            val scale = this.scale
            return if (FeatureFlags.isSmall()) round(12 * scale) else round(18 * scale)
        }

    /**
     * At scale 2, 86 on small devices and 100 otherwise.
     */
    protected val largeInset: Int
        get() {
            val scale = this.scale
            return if (FeatureFlags.isSmall()) round(43 * scale) else round(50 * scale)
        }
    /**
     * Same order of tests as dialogInset, so large wins over small: at scale 2 this is 70 for
     * large, 84 for other non-small devices and 58 for small.
     */
    protected val largeOffset: Int
        get() {
            val scale = this.scale
            return when {
                FeatureFlags.isLarge() -> round(35 * scale)
                !FeatureFlags.isSmall() -> round(42 * scale)
                else -> round(29 * scale)
            }
        }

    /**
     * The unchecked cast throws ClassCastException if the UI manager's stage is any other type.
     */
    fun getStage(): TextureAtlas {
        return (uiManager.stage as WeatherStage).atlas
    }

    /**
     * Shared starting layout for most ButtonControl initializers: the padding is uneven (4 on the
     * left and top, 8 on the right and bottom) and the minimum size is 33 square. At scale 2 that
     * is 8/8/16/16 padding and a 66 minimum. Callers that need other values must call this first
     * and override afterwards, or these values would overwrite theirs.
     */
    protected fun applyBaseLayout(control: ButtonControl) {
        val scale = this.scale
        control.setPaddingLeft(4 * scale)
        control.setPaddingTop(4 * scale)
        control.setPaddingRight(8 * scale)
        control.setPaddingBottom(8 * scale)
        control.setSpacing(6 * scale)
        control.setMinWidth(33 * scale)
        control.setMinHeight(33 * scale)
        // the touch area is larger than the visible minimum size
        control.minTouchWidth = 44 * scale
        // At scale 2 the touch minimum is 88 while the visible minimum stays 66.
        control.minTouchHeight = 44 * scale
        control.setFontStyle(bodyFont())
        // The skin reads its opacity and tint from the properties named "alpha" and "color";
        // GameButtonInitializer clears these again with null.
        control.setAlphaProperty("alpha")
        control.setColorProperty("color")
    }

    /**
     * The slice definitions are loaded before the initializers are registered, and every
     * initializer reads them through this instance. Each Rect2 is scaled by the pixel ratio; the
     * tab variants floor each value to a whole pixel, so at scale 1.5 the 6 and 16 become 9 and
     * 24.
     */
    init {
        val scale = this.scale
        val stage: TextureAtlas = getStage()
        // requireRegion is used for the regions the skins are built from, while the four cursor
        // regions below come from getRegion.
        var region: RegionImage = stage.requireRegion("round-rect")
        roundRectSkin = RoundRectSkin(region, Rect2(12 * scale, 12 * scale, 4 * scale, 5 * scale))
        region = stage.requireRegion("round-tab")

        roundTabSkin = RoundRectSkin(
            region,
            Rect2(floor(6 * scale), floor(6 * scale), floor(16 * scale), floor(6 * scale))
        )
        region = stage.requireRegion("round-tab-inverted")
        roundTabInvertedSkin = RoundRectSkin(
            region,
            Rect2(floor(6 * scale), floor(6 * scale), floor(16 * scale), floor(6 * scale))
        )

        // The "horizontal" argument is passed only for the live button skin; the time stripe skin
        // uses the two-number form.
        region = stage.requireRegion("live-button-up")
        liveButtonSkin = ButtonSkin(region, 15 * scale, 2 * scale, "horizontal")

        region = stage.requireRegion("time-stripe-round")
        timeStripeSkin = ButtonSkin(region, 14 * scale, 5 * scale)

        cursorTexture = stage.getRegion("cursor")
        cursorShadowTexture = stage.getRegion("cursor-shadow")
        cursorDotTexture = stage.getRegion("cursor-dot")
        cursorGlowTexture = stage.getRegion("cursor-glow")
        // The six base font styles pair a colour with one of the inset getters above. The values
        // are read once here, so a later change of pixel ratio does not reach them. The offset and
        // inset styles take the secondary colour and the rest take the primary.
        val colors = ThemeColors
        setTopStyle(FontStyle(colors.primary(), topInset))
        setMenuStyle(FontStyle(colors.primary(), menuInset))
        setOffsetStyle(FontStyle(colors.secondary(), largeOffset))
        setDialogStyle(FontStyle(colors.primary(), dialogInset))
        setSmallStyle(FontStyle(colors.primary(), smallInset))
        setInsetStyle(FontStyle(colors.secondary(), largeInset))
        // register keys an initializer by control class, and registerNamed also keys it by a style
        // name. ButtonControl therefore has a default (circle button) and named variants such as
        // "yo-transparent-button", "game-button" and "close-button".
        register(CircleButtonInitializer(), ButtonControl::class)
        registerNamed(YoTransparentButtonInitializer(), ButtonControl::class, "yo-transparent-button")

        // YoButtonInitializer casts to PanelControl and then uses it as a ButtonControl, so
        // PanelControl has to be a ButtonControl subtype for this to compile.
        register(YoButtonInitializer(), PanelControl::class)
        register(TooltipLabelInitializer(), ButtonListener::class)
        register(ProgressBarInitializer(), TintControl::class)
        register(TwoToneButtonInitializer(), TwoToneButtonControl::class)
        register(ProgressInitializer(), ButtonBar::class)
        register(RefreshIconInitializer(), IconControl::class)
        // CircleButtonInitializer casts to ButtonControl, so each class it is registered for here
        // must be a ButtonControl subtype or apply throws ClassCastException.
        register(CircleButtonInitializer(), ReportWeatherButton::class)
        register(CircleButtonInitializer(), RadarButton::class)
        register(CircleButtonInitializer(), TextControl::class)
        registerNamed(GameButtonInitializer(), ButtonControl::class, "game-button")
        registerNamed(AlarmPromptInitializer(), ButtonControl::class, "alarm-prompt-button")
        registerNamed(LiveButtonInitializer(), ButtonControl::class, "yo-live-button")
        registerNamed(TvButtonInitializer(), ButtonControl::class, "tv-button")
        registerNamed(CloseButtonInitializer(), ButtonControl::class, "close-button")
        register(TooltipPointerInitializer(), Tooltip::class)
        register(ShadowTooltipInitializer(), LabelControl::class)
        // Registering an initializer that does nothing gives CircleControl an entry here without
        // changing any of its settings.
        register(EmptyInitializer(), CircleControl::class)
        register(CaptionSkinInitializer(), TimeIndicator::class)
        register(PanelInitializer(), BackgroundControl::class)
        register(SizeInitializer(), TemperatureIndicator::class)
        // ColorFrameControl and GradientControl each have a default initializer and a "background"
        // variant. The variant repeats all of the default's settings and adds a rounded background
        // skin, so a change to one should be mirrored in the other.
        register(TwoToneInitializer(), ColorFrameControl::class)
        registerNamed(BackgroundSkinInitializer(), ColorFrameControl::class, "background")
        register(GradientInitializer(), GradientControl::class)
        registerNamed(GradientSkinInitializer(), GradientControl::class, "background")
        register(BreadcrumbInitializer(), BreadcrumbControl::class)
        register(ColorInitializer(), CrumbControl::class)
        register(StripeInitializer(), StripeControl::class)
        register(TransparentColorInitializer(), TransparentControl::class)
        register(FrontBackInitializer(), FrontBackControl::class)
        register(UnsupportedInitializer(), UnsupportedControl::class)
        // LabelControl gets the grey shadow sprite by default and the rounded cursor skin under
        // the "cursor" name.
        registerNamed(CursorSkinInitializer(), LabelControl::class, "cursor")

        register(LoadingInitializer(), WeatherStatePanel::class)
        register(CursorPanelInitializer(), ProgressBarControl::class)
    }

    /**
     * Rounded-rectangle skin whose opacity and colour come from the background properties, with
     * the dark-background pair used for its dark variant. It is named "skin".
     */
    private fun createBackgroundSkin(): ControlSkin {
        val backgroundSprite = NineSliceSprite(roundRectSkin)
        val skin = ControlSkin(backgroundSprite)
        skin.name = "skin"
        skin.setAlphaName("backgroundAlpha")
        skin.setColorName("backgroundColor")
        skin.setDarkAlphaName("darkBackgroundAlpha")
        skin.setDarkColorName("darkBackgroundColor")
        return skin
    }

    /**
     * Same sprite and property names as createBackgroundSkin, but it sets no name; the
     * TimeIndicator, WeatherStatePanel, TV button and "cursor" label skins all come from here.
     */
    private fun createCursorSkin(): DisplayObject {
        val backgroundSprite = NineSliceSprite(roundRectSkin)
        val skin = ControlSkin(backgroundSprite)
        skin.setAlphaName("backgroundAlpha")
        skin.setColorName("backgroundColor")
        skin.setDarkAlphaName("darkBackgroundAlpha")
        skin.setDarkColorName("darkBackgroundColor")
        return skin
    }

    /**
     * Grey 0x7d7d7d at 0.55 alpha; TransparentColorInitializer applies the same two values
     * directly to its control.
     */
    private fun createShadowSprite(): ColorRect {
        val sprite = ColorRect()
        sprite.setColor(0x7d7d7d)
        sprite.setAlpha(0.55f)
        return sprite
    }

    /**
     * Focus highlight whose alpha is fixed at 1 for both states, with the colour taken from the
     * "focusColor" property.
     */
    protected fun createFocusSkin(): ControlSkin {
        val focusedSkinSprite = ColorRect()
        val focusedSkin = ControlSkin(focusedSkinSprite)
        focusedSkin.name = "skin"
        focusedSkin.setAlpha(1f)
        focusedSkin.setColorName("focusColor")
        focusedSkin.setFocusAlpha(1f)
        return focusedSkin
    }

    /**
     * The property names are swapped compared with createBackgroundSkin: the normal state reads
     * the dark-background pair and the dark state reads the normal pair, so the two skins trade
     * palettes.
     */
    protected fun createDarkBackgroundSkin(): DisplayObject {
        val darkBackgroundSprite = ColorRect()
        val skin = ControlSkin(darkBackgroundSprite)
        skin.name = "skin"
        skin.setAlphaName("darkBackgroundAlpha")
        skin.setColorName("darkBackgroundColor")
        skin.setDarkAlphaName("backgroundAlpha")
        skin.setDarkColorName("backgroundColor")
        return skin
    }

    /**
     * Has no sprite passed in and starts at alpha 0. Both states are bound to the dark-background
     * pair, so buttons using it show no background until a focus skin takes over.
     */
    protected fun createEmptySkin(): ControlSkin {
        val skin = ControlSkin()
        skin.setAlphaName("darkBackgroundAlpha")
        skin.setColorName("darkBackgroundColor")
        skin.setAlpha(0f)
        skin.setDarkAlphaName("darkBackgroundAlpha")
        skin.setDarkColorName("darkBackgroundColor")
        return skin
    }

    /**
     * Releases nothing; the slice definitions and regions stay referenced by the fields.
     */
    override fun dispose() {

    }

    companion object

    /**
     * The cursor-style skin comes from createCursorSkin, so this named variant ends up with an
     * unnamed skin.
     */
    private inner class CursorSkinInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val label = control as LabelControl
            label.setSkin(createCursorSkin())
        }
    }

    private inner class UnsupportedInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            (control as UnsupportedControl).setSkin(createDarkBackgroundSkin())
        }
    }

    /**
     * Sets fixed colour values on the control itself instead of attaching a skin.
     */
    private inner class TransparentColorInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val panel = control as TransparentControl
            panel.setColor(0x7d7d7d)
            panel.setAlpha(0.55f)
        }
    }

    /**
     * Builds a two-part base skin: the front half uses the round tab with the normal background
     * pair in both states, and the back half uses the inverted tab with the dark pair in both
     * states. The halves are named "front" and "back" inside a DualSkin named "skin".
     */
    private inner class FrontBackInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val panel = control as FrontBackControl
            panel.setBackgroundSkin(createDarkBackgroundSkin())

            val frontSprite = NineSliceSprite(roundTabSkin)
            val frontHalfSkin = ControlSkin(frontSprite)
            frontHalfSkin.name = "front"
            frontHalfSkin.setAlphaName("backgroundAlpha")
            frontHalfSkin.setColorName("backgroundColor")
            frontHalfSkin.setDarkAlphaName("backgroundAlpha")
            frontHalfSkin.setDarkColorName("backgroundColor")

            val backSprite = NineSliceSprite(roundTabInvertedSkin)
            val backHalfSkin = ControlSkin(backSprite)
            backHalfSkin.name = "back"
            backHalfSkin.setAlphaName("darkBackgroundAlpha")
            backHalfSkin.setColorName("darkBackgroundColor")
            backHalfSkin.setDarkAlphaName("darkBackgroundAlpha")
            backHalfSkin.setDarkColorName("darkBackgroundColor")

            val backgroundSkin = DualSkin(frontHalfSkin, backHalfSkin)
            backgroundSkin.name = "skin"
            panel.setBaseSkin(backgroundSkin)

            // In demo builds no focused base skin is attached and no tint is set; the font styles
            // below are set in every build.
            if (!BuildFlags.isDemo) {
                val focusedSkinSprite = NineSliceSprite(roundTabSkin)
                val focusedFrontSkin = ControlSkin(focusedSkinSprite)
                focusedFrontSkin.name = "frontFocusedSkin"
                focusedFrontSkin.setAlpha(1f)
                focusedFrontSkin.setColorName("focusColor")
                focusedFrontSkin.setFocusAlpha(1f)

                // The focused back half keeps the dark-background bindings, and only the front
                // half switches to focusColor at full alpha.
                val focusedBackSkinSprite = NineSliceSprite(roundTabInvertedSkin)
                val focusedBackSkin = ControlSkin(focusedBackSkinSprite)
                focusedBackSkin.name = "backFocusedSkin"
                focusedBackSkin.setAlphaName("darkBackgroundAlpha")
                focusedBackSkin.setColorName("darkBackgroundColor")

                val focusedSkin = DualSkin(focusedFrontSkin, focusedBackSkin)
                focusedSkin.name = "skin"
                panel.setFocusedBaseSkin(focusedSkin)
                panel.setTint(0xffffff)
            }
            panel.setTitleFontStyle(titleFont())
            panel.setBodyFontStyle(bodyFont())
        }
    }

    private inner class ColorInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val crumb = control as CrumbControl
            crumb.setFontStyle(titleFont())
        }
    }

    /**
     * Reads its regions from WeatherStage.getInstance() rather than through getStage(), so it
     * relies on that singleton being set when apply runs.
     */
    private inner class BreadcrumbInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val crumb = control as BreadcrumbControl
            val stage: TextureAtlas = (WeatherStage.getInstance()).atlas
            val selectedRegion: RegionImage =
                stage.requireRegion("android-crumb-selected")
            crumb.setSelectedRegion(selectedRegion)
            val region: RegionImage = stage.requireRegion("android-crumb")
            crumb.setRegion(region)
        }
    }

    /**
     * The stripe gets three skins: a rounded background, a rounded focused skin and a flat dark
     * track. The three reset calls are made for every corner except the bottom right, and the
     * focused sprite is left without them.
     */
    private inner class StripeInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val stripe = control as StripeControl
            val backgroundSprite = NineSliceSprite(roundRectSkin)
            backgroundSprite.resetTopLeft()
            backgroundSprite.resetTopRight()
            backgroundSprite.resetBottomLeft()
            val backgroundSkin = ControlSkin(backgroundSprite)
            backgroundSkin.name = "skin"
            backgroundSkin.setAlphaName("backgroundAlpha")
            backgroundSkin.setColorName("backgroundColor")
            stripe.setBackgroundSkin(backgroundSkin)
            val focusedSkinSprite = NineSliceSprite(roundRectSkin)
            val focusedSkin = ControlSkin(focusedSkinSprite)
            focusedSkin.name = "skin"
            focusedSkin.setAlphaName("backgroundAlpha")
            focusedSkin.setColorName("backgroundColor")
            stripe.setFocusedSkin(focusedSkin)
            val darkBackgroundSprite = ColorRect()
            val darkBackgroundSkin = ControlSkin(darkBackgroundSprite)
            darkBackgroundSkin.name = "skin"
            darkBackgroundSkin.setAlphaName("darkBackgroundAlpha")
            darkBackgroundSkin.setColorName("darkBackgroundColor")
            stripe.setTrackSkin(darkBackgroundSkin)
            // Small devices keep the defaults and other devices switch to taller values. At scale
            // 2 the height is floor(128)=128 with a 50 track on small devices, and 170 with an 80
            // track otherwise. The gap is 8 in both cases.
            var h = floor(64 * scale)
            stripe.setTrackHeight(floor(25 * scale))
            stripe.setStripeGap(floor(4 * scale))
            val f = FeatureFlags
            if (!f.isSmall()) {
                h = floor(85 * scale)
                stripe.setTrackHeight(floor(40 * scale))
                stripe.setStripeGap(floor(4 * scale))
            }
            stripe.setHeight(h)
            // The time stripe bar is added as a new child each time apply runs, and the time
            // stripe height is 15 or 24 times the scale.
            val timeStripeBar = StretchableBar(timeStripeSkin)
            timeStripeBar.name = "timeStripe"
            (stripe.getTimeStripe()).addChild(timeStripeBar)
            val lh = if (f.isSmall()) 15 * scale else 24 * scale
            (stripe.getTimeStripe()).setHeight(lh)
            val labels = stripe.getLabels()
            // Slots A and B both take the plain cursor texture, D the shadow and C the glow.
            // invalidateAll is called after all four are set.
            labels.setTextureA(TextureBitmap(cursorTexture))
            labels.setTextureD(TextureBitmap(cursorShadowTexture))
            labels.setTextureB(TextureBitmap(cursorTexture))
            labels.setTextureC(TextureBitmap(cursorGlowTexture))
            labels.invalidateAll()
            val header = stripe.getHeader()
            header.setFontStyle(bodyFont())
            // This height is not floored: at scale 2 it is 43 on small devices and 48 otherwise.
            header.setHeight(if (f.isSmall()) scale * 21.5f else 24 * scale)
            (stripe.getTimeStripe()).setStripeColor(stripeColor())
        }
    }

    private inner class TwoToneButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            (control as TwoToneButtonControl).setSkin(createDarkBackgroundSkin())
        }
    }

    /**
     * Both title and body use titleFont(), and the frame colour is fixed white.
     */
    private inner class TwoToneInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val buttonControl = control as ColorFrameControl
            buttonControl.setTitleFontStyle(titleFont())
            buttonControl.setBodyFontStyle(titleFont())
            buttonControl.setCaptionFontStyle(captionFont())
            buttonControl.setLabelFontStyle(labelFont())
            buttonControl.setFrameColor(0xffffff)
        }
    }

    /**
     * The base size is 140 by 45 at scale 1, and non-small devices multiply both by 1.4, giving
     * 196 by 63. The touch area adds 40 scaled units on each axis, so a small device at scale 1
     * gets 180 by 85.
     */
    private inner class SizeInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val indicator = control as TemperatureIndicator
            var w = 140 * scale
            var h = 45 * scale
            if (!FeatureFlags.isSmall()) {
                w *= 1.4f
                h *= 1.4f
            }
            indicator.setSize(w, h)
            indicator.minTouchHeight = h + 40 * scale
            indicator.minTouchWidth = w + 40f * scale
            indicator.setFontStyle(captionFont())
        }
    }

    /**
     * Repeats GradientInitializer's three font styles and adds a rounded background skin without
     * dark-state bindings.
     */
    private inner class GradientSkinInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val gradientControl = control as GradientControl
            gradientControl.setBodyFontStyle(bodyFont())
            gradientControl.setTitleFontStyle(titleFont())
            gradientControl.setCaptionFontStyle(captionFont())
            val skin = ControlSkin(NineSliceSprite(roundRectSkin))
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.name = "skin"
            gradientControl.setBackgroundSkin(skin)
        }
    }

    private inner class GradientInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val gradientControl = control as GradientControl
            gradientControl.setBodyFontStyle(bodyFont())
            gradientControl.setTitleFontStyle(titleFont())
            gradientControl.setCaptionFontStyle(captionFont())
        }
    }

    /**
     * Builds inline the same skin that createBackgroundSkin returns.
     */
    private inner class PanelInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val background = control as BackgroundControl
            val background2 = ControlSkin(NineSliceSprite(roundRectSkin))
            background2.name = "skin"
            background2.setAlphaName("backgroundAlpha")
            background2.setColorName("backgroundColor")
            background2.setDarkAlphaName("darkBackgroundAlpha")
            background2.setDarkColorName("darkBackgroundColor")
            background.setSkin(background2)
        }
    }

    /**
     * setWrapper is given null after the cursor skin is set.
     */
    private inner class CaptionSkinInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val indicator = control as TimeIndicator
            indicator.setSkin(createCursorSkin())
            indicator.setWrapper(null)
        }
    }

    private inner class LoadingInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            (control as WeatherStatePanel).setSkin(createCursorSkin())
        }
    }

    inner class CursorPanelInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            (control as CursorControl).setSkin(createCursorSkin())
        }
    }

    private inner class ShadowTooltipInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val label = control as LabelControl

            label.setSkin(createShadowSprite())
            label.setFocusSkin(createFocusSkin())
        }
    }

    /**
     * The pointer texture's pivot is moved to half its width, so the pointer is positioned by its
     * horizontal centre. The skin colour comes from the UI manager's "highlightColor" int
     * property.
     */
    private inner class TooltipPointerInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val tooltip = control as Tooltip
            val stage1: WeatherStage =
                (WeatherStage.getInstance())
            val region = stage1.atlas.getRegion("tooltip-pointer")
            val textureBitmap = TextureBitmap(region)
            textureBitmap.setPivotX(textureBitmap.getWidth() / 2.0f)
            val skin = TooltipSkin(textureBitmap)
            tooltip.setTooltipSkin(skin)
            val highlight = uiManager.getIntProperty("highlightColor")
            tooltip.setFontStyle(titleFont())
            tooltip.setSkinColor(highlight)
        }
    }

    private inner class EmptyInitializer : SkinInitializer() {
        override fun apply(control: Control) {
        }
    }

    /**
     * The control's own alpha and colour follow the "alpha" and "color" properties. It gets the
     * full rounded background (normal and dark bindings) plus the standard focus skin.
     */
    private inner class ProgressBarInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val progressBar = control as TintControl
            progressBar.setAlphaProperty("alpha")
            progressBar.setColorProperty("color")
            val backgroundSkin = ControlSkin(NineSliceSprite(roundRectSkin))
            backgroundSkin.name = "skin"
            backgroundSkin.setAlphaName("backgroundAlpha")
            backgroundSkin.setColorName("backgroundColor")
            backgroundSkin.setDarkAlphaName("darkBackgroundAlpha")
            backgroundSkin.setDarkColorName("darkBackgroundColor")
            progressBar.setSkin(backgroundSkin)
            val focusedSkin = createFocusSkin()
            progressBar.setFocusedSkin(focusedSkin)
        }
    }

    /**
     * The right inset is 0 at any scale.
     */
    private inner class ProgressInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val menuBar = control as ButtonBar
            menuBar.setRightInset(0 * scale)
            menuBar.setSkin(createDarkBackgroundSkin())
            menuBar.setMenuModel(bodyFont())
        }
    }

    /**
     * Open so that subclasses can change the circle button. The minimum size is 36 floored, or 54
     * on medium devices; at scale 1.5 that gives 54 or 81. It replaces applyBaseLayout's 33
     * minimum and sets spacing to 0.
     */
    protected open inner class CircleButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            applyBaseLayout(button)
            val backgroundSkin = createBackgroundSkin()
            button.setSkin(backgroundSkin)
            var size = floor(36 * scale)
            if (FeatureFlags.isMedium()) size = floor(54 * scale)
            button.setCornerSize(4 * scale)
            button.setSpacing(0f)
            button.setMinWidth(size)
            button.setMinHeight(size)
        }
    }

    /**
     * Pairs the invisible empty skin with the focus skin, so the background shows only through the
     * focus highlight.
     */
    private inner class YoTransparentButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            applyBaseLayout(button)

            button.setSkin(createEmptySkin())
            button.setFocusedSkin(createFocusSkin())
        }
    }

    /**
     * Same base layout and rounded background as the circle button, but keeps applyBaseLayout's
     * sizes and spacing and switches to the title font.
     */
    private inner class YoButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button: ButtonControl = control as PanelControl
            applyBaseLayout(button)

            val backgroundSkin = createBackgroundSkin()
            button.setSkin(backgroundSkin)
            button.setFontStyle(titleFont())
        }
    }

    /**
     * Does not call applyBaseLayout and sets every layout value itself. In right-to-left locales
     * the bar skin, the focused bar and the rewind icon are mirrored with scaleX -1.
     */
    private inner class LiveButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            button.setHasHitArea(true)
            val stage = (WeatherStage.getInstance()).atlas
            val upSkin = StretchableBar(liveButtonSkin)
            if (isRtl) upSkin.setScaleX(-1f)
            val backgroundSkin = ControlSkin(upSkin)
            backgroundSkin.name = "skin"
            backgroundSkin.setAlphaName("backgroundAlpha")
            backgroundSkin.setColorName("backgroundColor")
            backgroundSkin.setDarkAlphaName("darkBackgroundAlpha")
            backgroundSkin.setDarkColorName("darkBackgroundColor")
            button.setAlphaProperty("alpha")
            button.setColorProperty("color")
            // This second name replaces the "skin" set a few lines above, so the up skin is known
            // as "liveButton upSkin".
            backgroundSkin.name = "liveButton upSkin"
            button.setSkin(backgroundSkin)
            val focusedBarSkin: StretchableBar = StretchableBar(liveButtonSkin)
            if (isRtl) focusedBarSkin.setScaleX(-1f)
            val focusedSkin = ControlSkin(focusedBarSkin)
            focusedSkin.name = "skin"
            focusedSkin.setAlpha(1f)
            focusedSkin.setColorName("focusColor")
            focusedSkin.setFocusAlpha(1f)
            button.setFocusedSkin(focusedSkin)
            button.setTouchable(true)
            // toInt().toFloat() cuts values down to whole pixels: at scale 1.75 the spacing 21
            // stays 21, and the non-small padding 10*1.75=17.5 becomes 17.
            button.setSpacing((12 * scale).toInt().toFloat())
            val rightPadding: Float
            val bottomPadding: Float
            val fontStyle: FontStyle
            // Small devices get no left or top padding, 5 on the right, 8 at the bottom and the
            // title font. Other devices get whole-pixel 10/10/20/20 and the body font.
            if (FeatureFlags.isSmall()) {
                val margin = 0 * scale
                button.setPaddingLeft(margin)
                button.setPaddingTop(margin)
                rightPadding = 5 * scale
                bottomPadding = 8 * scale
                fontStyle = titleFont()
            } else {
                val margin = (10 * scale).toInt().toFloat()
                button.setPaddingLeft(margin)
                button.setPaddingTop((10 * scale).toInt().toFloat())
                rightPadding = (20 * scale).toInt().toFloat()
                bottomPadding = (20 * scale).toInt().toFloat()
                fontStyle = bodyFont()
            }
            // mirrored layout takes the bottom padding on the right side
            button.setPaddingRight((if (isRtl) bottomPadding else rightPadding).toInt().toFloat())
            button.setPaddingBottom(bottomPadding.toInt().toFloat())
            val label = TextFieldFactory.create(fontStyle)

            button.setLabel(label)
            button.setMinWidth((70 * scale).toInt().toFloat())
            button.setMinHeight((35 * scale).toInt().toFloat())
            // The touch minimum is narrow and tall, 30 by 75 scaled, while the visible minimum is
            // 70 by 35.
            button.minTouchWidth = 30 * scale
            button.minTouchHeight = 75 * scale
            val rewind = TextureBitmap(stage.getRegion("live-rewind"))
            button.setIcon(rewind)
            // The rewind icon's pivot moves by 12 scaled units when mirrored and by -5 otherwise,
            // counted from whatever pivot the bitmap starts with.
            if (isRtl) {
                rewind.setScaleX(-1f)
                rewind.setPivotX(rewind.getPivotX() + 12 * scale)
            } else {
                rewind.setPivotX(rewind.getPivotX() - 5 * scale)
            }
            // The label colour is white and its alpha is set to the int 0.
            button.setLabelColor(0xffffff)
            button.setLabelAlpha(0)
        }
    }

    /**
     * All four paddings are overridden to 8 after applyBaseLayout. The background uses fixed
     * values, 0x222222 at 0.4 and at 0.8 when focused, instead of property names.
     */
    private inner class AlarmPromptInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            applyBaseLayout(button)

            button.setPaddingRight(8 * scale)
            button.setPaddingBottom(8 * scale)
            button.setPaddingLeft(8 * scale)
            button.setPaddingTop(8 * scale)

            val upSkin: DisplayObject = NineSliceSprite(roundRectSkin)

            val backgroundSkin: ControlSkin = ControlSkin(upSkin)
            backgroundSkin.name = "skin"
            backgroundSkin.setAlpha(0.4f)
            backgroundSkin.setColor(0x222222)
            backgroundSkin.setFocusAlpha(0.8f)
            backgroundSkin.setFocusColor(0x222222)
            button.setSkin(backgroundSkin)
        }
    }

    /**
     * Raises the touch height to 60 scaled units and sets padding to 8/8/16/16. It also clears the
     * "alpha"/"color" property names that applyBaseLayout set.
     */
    private inner class GameButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            applyBaseLayout(button)

            button.minTouchHeight = 60 * scale
            button.setPaddingLeft(8 * scale)
            button.setPaddingTop(8 * scale)
            button.setPaddingRight(16 * scale)
            button.setPaddingBottom(16 * scale)
            button.setAlphaProperty(null)
            button.setColorProperty(null)
            // The label is built here with the body font, a white multiply colour and full alpha.
            val label = TextFieldFactory.create(bodyFont())
            label.setMultColor(0xffffff)
            label.setAlpha(1f)
            button.setLabel(label)
            // Fixed navy background, 0x113f6f, at 0.8 opacity normally and 0.6 when focused.
            val upSkin: DisplayObject = NineSliceSprite(roundRectSkin)

            val backgroundSkin: ControlSkin = ControlSkin(upSkin)
            backgroundSkin.name = "skin"
            backgroundSkin.setAlpha(0.8f)
            backgroundSkin.setColor(0x113f6f)
            backgroundSkin.setFocusColor(0x113f6f)
            backgroundSkin.setFocusAlpha(0.6f)
            button.setSkin(backgroundSkin)

        }
    }


    private inner class TooltipLabelInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as LabelControl
            button.setSkin(createEmptySkin())
        }
    }

    /**
     * The local scale is read from the outer instance and matches the scale property. Padding is
     * overridden to 4 on every side and the minimum size to 53 square.
     */
    private inner class TvButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl

            applyBaseLayout(button)
            val scale = this@ThemeSkin.scale

            button.setPaddingLeft(4 * scale)
            button.setPaddingTop(4 * scale)
            button.setPaddingRight(4 * scale)
            button.setPaddingBottom(4 * scale)
            button.setMinWidth(53 * scale)
            button.setMinHeight(53 * scale)

            button.setFontStyle(bodyFont())

            button.setSkin(createCursorSkin())
            button.setFocusedSkin(createFocusSkin())
            button.setTouchable(true)
        }
    }

    /**
     * The skin and icon are frames taken from the singleton's atlas, and the skin's opacity and
     * colour come from the background property pair.
     */
    private inner class CloseButtonInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val button = control as ButtonControl
            val stage = WeatherStage.getInstance().atlas
            val upSkin = stage.requireFrame("small-circle")
            val backgroundSkin: ControlSkin = ControlSkin(upSkin)
            backgroundSkin.setAlphaName("backgroundAlpha")
            backgroundSkin.setColorName("backgroundColor")
            button.setSkin(backgroundSkin)
            button.setAlphaProperty("alpha")
            button.setColorProperty("color")
            button.setIcon(stage.requireFrame("small-close-icon"))
        }
    }

    /**
     * Both icons are TextureBitmaps over required atlas regions: the circle container and the
     * refresh glyph.
     */
    private inner class RefreshIconInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val icon = control as IconControl
            val stage = (WeatherStage.getInstance()).atlas
            val circle = stage.requireRegion("ic_circle_container_24dp")
            icon.setCircleIcon(TextureBitmap(circle))
            val refresh = stage.requireRegion("ic_refresh_white_24dp")
            icon.setRefreshIcon(TextureBitmap(refresh))
        }
    }

    /**
     * Repeats TwoToneInitializer's fonts and white frame colour, then adds a rounded background
     * bound to the normal background pair only.
     */
    private inner class BackgroundSkinInitializer : SkinInitializer() {
        override fun apply(control: Control) {
            val frame = control as ColorFrameControl
            frame.setTitleFontStyle(titleFont())
            frame.setBodyFontStyle(titleFont())
            frame.setCaptionFontStyle(captionFont())
            frame.setLabelFontStyle(labelFont())
            frame.setFrameColor(0xffffff)
            val backgroundSprite = NineSliceSprite(roundRectSkin)

            val backgroundSkin = ControlSkin(backgroundSprite)
            backgroundSkin.setAlphaName("backgroundAlpha")
            backgroundSkin.setColorName("backgroundColor")
            backgroundSkin.name = "skin"
            frame.setBackgroundSkin(backgroundSkin)
        }
    }

}
