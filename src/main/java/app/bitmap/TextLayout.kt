/*
 * Lays a text field's string out as one sprite per glyph, breaking lines and reordering
 * mixed-direction runs. layoutText calls findNextLine over and over, and each call writes the next
 * line's span into lineRange. For each line, layoutText measures glyphs, drawing contiguous Arabic
 * characters as one cached string bitmap, and adds sprites. It records direction runs in runCodes
 * and then places the runs from last to first. The glyph, line-start and line-width lists belong
 * to the field and are rebuilt on each call.
 */
package app.bitmap

import app.menu.FontFace
import app.menu.GlyphMetrics
import app.menu.TextField
import bidi.BidiUtils
import math.IntMath
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class TextLayout(private val textField: TextField) {
  private val container: DisplayObjectContainer = textField.getGlyphParent()
  private val runCodes = java.util.ArrayList<Int>()
  private val glyphSprites: ArrayList<TextureBitmap> = textField.getGlyphs()
  private val lineStarts: ArrayList<Int> = textField.getLineStarts()
  private val lineWidths: ArrayList<Float> = textField.getLineWidths()

  private lateinit var text: String

  /**
   * Checks half-open ranges; for example, 1600 lies in [1536, 1792) and returns true, while 1500
   * returns false.
   */
  private fun isArabicCodePoint(i: Int): Boolean {
    val z = true
    if (1536 <= i && i < 1792) {
      return true
    }
    if (1872 <= i && i < 1920) {
      return true
    }
    if (2208 <= i && i < 2304) {
      return true
    }
    if (64336 <= i && i < 65024) {
      return true
    }
    if (65136 <= i && i < 65280) {
      return true
    }
    if (68224 <= i && i < 68256) {
      return true
    }
    if (68192 <= i && i < 68224) {
      return true
    }
    if (126464 <= i && i < 126720) {
      return true
    }
    return if (64336 <= i && i < 65024) z else false
  }

  /**
   * A single span that findNextLine overwrites for each line.
   */
  private val lineRange: TextField.Span = textField.getLineRange()

  /**
   * Returns false once only spaces and newlines remain. Otherwise it writes the next line's
   * [start, end) into span: up to a newline with trailing blanks trimmed, up to the last space
   * once maxWidth is passed, or up to end.
   */
  private fun findNextLine(start: Int, end: Int, font: FontFace, span: TextField.Span): Boolean {
    var i1 = start
    while (i1 < end) {
      var c = text[i1]
      if (c != ' ' && c != '\n') break
      i1++
    }
    // nothing but blanks left: no more lines
    if (i1 >= end) return false
    var lineWidth = 0f
    val maxWidth = textField.maxWidth
    var i = i1
    while (i < end) {
      var c = text[i]
      // For example, with text "ab \ncd" from 0, at i=3 the backward scan stops at 'b', giving the
      // span [0, 2).
      if ('\n' == c && i1 <= i) {
        for (i2 in i downTo i1) {
          c = text[i2]
          if (c != '\r' && c != ' ' && c != '\n') {
            span.start = i1
            span.end = i2 + 1
            return true
          }
        }
      }
      var gm: GlyphMetrics? = null
      // A following run of Arabic letters is measured as one cached string. i moves to the run's
      // last character so that the i++ below steps past it.
      if (isArabicCodePoint(c.code)) { // make range
        var i2 = i + 1
        while (i2 < end) {
          val c1 = text[i2]
          if (isArabicCodePoint(c1.code) && Character.isLetter(c1.code)) {
            i2++
          } else {
            val s = text.substring(i, i2)
            gm = checkNotNull((font as AndroidFont).glyphCache).getGlyph(s)
            break
          }
        }
        // A run reaching end stops the scan, so the line goes to end without a width check.
        if (i2 == end) break
        i2--
        i = i2
      } else {
        gm = font.getGlyphMetrics(c)
      }
      if (gm == null) {
        i++
        continue
      }
      lineWidth += gm.width
      // A NaN maxWidth turns wrapping off. For example, with maxWidth 10, glyphs 4 wide and text
      // "ab cd", 'c' brings the width to 12 and the line becomes [0, 2). With no such space the
      // scan goes on past maxWidth.
      if (!java.lang.Float.isNaN(maxWidth) && lineWidth > maxWidth) {
        for (i2 in i - 1 downTo i1 + 1) {
          if (' ' == text[i2]) {
            span.start = i1
            span.end = i2
            return true
          }
        }
      }
      i++
    }
    span.start = i1
    span.end = end
    return true
  }


  fun layoutText() {
    text = textField.getText()
    val font = textField.getFontManager().getFontFace(textField.style) as AndroidFont
    // Throws when native text is off, because the font then has no glyph cache.
    val glyphCache = checkNotNull(font.glyphCache)

    val n = text.length

    val lineHeight: Float = font.lineHeight
    var x = 0f
    var y = 0f
    var maxX = 0f
    lineStarts.clear()
    lineWidths.clear()
    glyphSprites.clear()
    container.removeChildren()
    var sprite: TextureBitmap
    var sc = glyphSprites.size
    // i counts glyph sprites across all lines, while i1 is the character index where the next line
    // search starts.
    var i1 = 0
    var i = i1
    while (findNextLine(i1, n, font, lineRange)) {
      // Line starts are stored as glyph indices, so a string glyph counts once.
      lineStarts.add(i)
      runCodes.clear()
      val lineText = text.substring(lineRange.start, lineRange.end)
      x = 0f
      var xn = 0f
      if (lineText !== "") {
        // runCodes packs each direction run as length or (direction shl 16)
        var runDir = -1
        var olderRunDir = -1
        var runLength = 0
        var runLength2 = 0
        var olderRunLength = 0
        var lastDir = 0

        var i2 = lineRange.start
        while (i2 < lineRange.end) {
          val c = text[i2]
          // Right-to-left classes and '%' get 0 and everything else gets 1. Characters that
          // BidiUtils.isRtl accepts get 2 instead.
          val dir = if ((Character.getDirectionality(c.code)
              == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                  ) || (Character.getDirectionality(c.code)
              == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                  ) || (Character.getDirectionality(c.code)
              == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                  ) || (Character.getDirectionality(c.code)
              == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                  ) || c == '%') 0 else 1
          val runDir2 = if (BidiUtils.isRtl(c)) 2 else dir

          if (x == 0f) lastDir = runDir2

            // runDir and runLength2 describe the last pushed run, and olderRunDir and
            // olderRunLength the one before it. For example, runs of direction 1, 2 and 1 with
            // lengths 2, 1 and 1 merge into one direction-1 run of 4.
            if (lastDir != runDir2) {
            if ((lastDir==1) && (runDir==2) && (olderRunDir==1)) {
              // fix up last two
              runCodes.removeAt(runCodes.size - 1)
              runCodes.removeAt(runCodes.size - 1)
              runLength += olderRunLength + runLength2
              runDir = -1
              olderRunLength = -1
            } else {
              olderRunLength = runLength2
            }
            runCodes.add(runLength or (lastDir shl 16))
            olderRunDir = runDir
            runLength2 = runLength
            runDir = lastDir
            lastDir = runDir2
            runLength = 0
          }
          // The string glyph takes in every following Arabic code point, letter or not, and i2
          // jumps to its last character.
          val arabicRun = isArabicCodePoint(c.code) && Character.isLetter(c.code)
          val gm: GlyphMetrics
          if (arabicRun) {
            var i2a = i2+1
            while (i2a < n) {
              val cn = text[i2a]
              if (isArabicCodePoint(cn.code)) {
                i2a++
              } else {
                break
              }
            }
            var s = text.substring(i2, i2a)
            gm = glyphCache.getGlyph(s)
            i2 = i2a - 1
          } else {
            gm = font.getGlyphMetrics(c)
          }

          val canUseExisting = i < sc
          if (!canUseExisting) {
            sprite = TextureBitmap(gm.texture, true)
            sprite.name = "" + c
            sprite.mode = textField.glyphMode
            glyphSprites.add(sprite)
            container.addChild(sprite)
            sc++
          }
          sprite = glyphSprites[i]
          if (canUseExisting) {
            val t = checkNotNull(gm.texture)
            sprite.textureSource = t
          }

          // Until the reorder pass, x holds only the glyph's own offset and scaleX stores its
          // advance width.
          sprite.setX(gm.x)
          sprite.setScaleX(gm.width)
          sprite.setY(-font.ascent.toFloat() + y + gm.y)
          sprite.setColorTransform(textField.colorMatrix)
          sprite.setVisible(true)
          x += gm.width
          runLength++
          i++
          i2++
        }

        // Flushes the line's last run with the same merge rule.
        if (runLength > 0) {
          if (lastDir==1 && runDir==2 && olderRunDir==1) {
            // fix up last two
            runCodes.removeAt(runCodes.size - 1)
            runCodes.removeAt(runCodes.size - 1)
            runLength += olderRunLength + runLength2
          }
          runCodes.add(runLength or (lastDir shl 16))
        }

        // lay the runs out from the last one back; glyphs of direction-1 runs are taken in reverse
        val glyphRunCount = runCodes.size
        var gi = i-1
        for (runIndex in 0 until glyphRunCount) {
          val runCode = runCodes[glyphRunCount-runIndex-1]
          val runDir = runCode shr 16
          val runLength = runCode and 0xffff
          for (a in 0 until runLength) {
            // For direction 1, a=0 picks gi-runLength+1, so these runs keep text order; other runs
            // go backward. For example, with gi=9 and length 3, direction 1 visits 7, 8, 9 and
            // direction 0 visits 9, 8, 7.
            val i3 = gi - if (runDir==1) runLength-a-1 else a
            val gs = glyphSprites[i3]
            val gs2 = gs as DisplayObject
            val sf = gs2.getX()
            val sfw = gs2.getScaleX()
            // Restores unit scale and shifts the glyph by the pen position xn. For example, offset
            // 1 at xn 20 gives x 21.
            gs2.setScaleX(1f)
            gs2.setX(sf + xn)
            xn += sfw
          }
          gi -= runLength
        }
      }
      y += lineHeight
      // xn is the sum of the line's advances and serves as its width.
      val abs = Math.abs(xn)
      lineWidths.add(abs)
      maxX = IntMath.max(abs, maxX)
      // Resumes one past the span end, and findNextLine then skips any further blanks.
      i1 = lineRange.end + 1
    }

    // Width is the widest line, and height is the line count times lineHeight.
    textField.setWidth(maxX)
    textField.setHeight(y)
    textField.colorDirty = true
    // The last entry closes the final line, so line k covers glyphs lineStarts[k] up to
    // lineStarts[k+1].
    lineStarts.add(i)
  }


}
