package app.screen

import app.layout2.SkinRegistry
import app.menu.FontStyle
import rs.lib.mp.pixi.Stage
import settings.AppSettings

/*
 * What the screen's layout asks of the stage and the skin: the orientation, the skin registry and
 * the HUD's font styles and unit (one dp, the UI's scale).
 */

/** Portrait: the stage is at least as tall as it is wide. */
internal fun Stage.isPortrait(): Boolean = height >= width

internal fun Stage.getSkinRegistry(): SkinRegistry = uiManager.getRequiredController()

/** The UI's scale: pixels per dp. */
internal fun SkinRegistry.getUiScale(): Float = AppSettings.getDpiScale()

/** One unit of the HUD's spacing, one dp. */
internal fun SkinRegistry.getUnit(): Float = AppSettings.getDpiScale()

internal fun SkinRegistry.getFontStylesOrNull(): HudFontStyles? = HudFontStyles(this)

internal fun SkinRegistry.requireFontStyles(): HudFontStyles = HudFontStyles(this)

/** The HUD's text styles out of the skin: titles in the medium font, body texts in the small one. */
internal class HudFontStyles(private val registry: SkinRegistry) {
    fun getTitleStyle(): FontStyle = registry.mediumFontStyle

    fun getBodyStyle(): FontStyle = registry.smallFontStyle
}
