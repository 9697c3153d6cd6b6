/*
 * A text field that, while native text is on, hands layout to a TextLayout built with it, and
 * otherwise uses the inherited layout.
 */
package app.bitmap

import app.menu.FontManager
import app.menu.FontStyle
import app.menu.TextField
import config.Strings
import rs.lib.mp.pixi.Stage

class DefaultTextField : TextField {
  private var textLayout: TextLayout? = null

  init {
    if (Strings.nativeText) {
      textLayout = TextLayout(this)
    }
  }

  override fun layoutText() {
    if (Strings.nativeText) {
      // This path never falls back to the base layout, so with no TextLayout nothing is laid out.
      textLayout?.layoutText()
      return
    }
    super.layoutText()
  }

  /**
   * Throws if no Stage instance exists yet, and builds a new font manager for each field.
   */
  constructor(style: FontStyle) : this(AndroidFontManager(Stage.getInstance()!!.renderer), style)
  constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)
  constructor(fontManager: FontManager, text: String, style: FontStyle) : super(fontManager, text, style)
}
