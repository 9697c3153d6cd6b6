/*
 * A font face that gets its own glyph cache for whole-string rendering only while native text is
 * enabled.
 */
package app.bitmap

import app.menu.FontFace
import app.menu.FontManager
import app.menu.FontStyle
import config.Strings

class AndroidFont(fontManager: FontManager, style: FontStyle) : FontFace(fontManager, style) {
  var glyphCache: GlyphCache? = null
    private set

  init {
    if (Strings.nativeText) {
      glyphCache = GlyphCache(this)
    }
  }
}
