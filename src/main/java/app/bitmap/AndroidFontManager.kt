/*
 * A font manager that keeps the pixi renderer and gives out AndroidFont faces for each requested
 * style.
 */
package app.bitmap

import app.menu.FontFace
import app.menu.FontManager
import app.menu.FontStyle
import rs.lib.mp.pixi.MpPixiRenderer

class AndroidFontManager(val renderer: MpPixiRenderer) : FontManager() {
  override fun createFont(manager: FontManager, style: FontStyle): FontFace {
    return AndroidFont(this, style)
  }
}
