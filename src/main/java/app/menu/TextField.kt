/*
 * Lays out a string as one bitmap per character, wrapping lines at maxWidth, optionally capping
 * the line count and aligning each line. Setters only mark the layout dirty, and the layout runs
 * lazily in doUpdateTransform or when width or height is read. findLineBreak writes each line's
 * character span into lineRange; layoutText reuses or creates glyph bitmaps along those spans,
 * records line starts and widths, then sets colorDirty. applyShadow then mirrors the visible
 * glyphs into an offset overlay layer drawn beneath the text. Font manager changes invalidate the
 * layout only while the field is on stage.
 */
package app.menu

import app.bridge.ErrorReporter
import math.FloatUtils
import util.TextBreaker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sizeable
import rs.lib.mp.pixi.TextureBitmap

/**
 * Abstract so that subclasses can build on it; layoutText is open for them to override.
 */
abstract class TextField(
    fontManager: FontManager,
    text: String,
    style: FontStyle
) : DisplayObjectContainer(), Sizeable {
    private val fontManager: FontManager = fontManager
    @JvmField
    var style: FontStyle = style
    private var text: String = text
    private var textWidth = 0f
    private var textHeight = 0f

    // -1 and 0 keep lines left-aligned, 2 shifts each line left by its width, others center it
    @JvmField
    var alignment: Int = -1
    @JvmField
    var colorDirty = false
    /**
     * Pool of glyph bitmaps reused across layouts; entries past the laid-out count are hidden
     * rather than removed.
     */
    private val glyphs: ArrayList<TextureBitmap> = ArrayList()
    /**
     * Holds glyph indices, not text indices, where each line begins; when aligning, layoutText
     * appends one extra end marker.
     */
    private val lineStarts: ArrayList<Int> = ArrayList()
    private val lineWidths: ArrayList<Float> = ArrayList()
    /**
     * Overlay copies where entry i mirrors glyphs[i] with the shadow's offset, colour and alpha.
     */
    private val overlayGlyphs: ArrayList<TextureBitmap> = ArrayList()
    /**
     * Scratch span reused for every line: start is inclusive and end is exclusive.
     */
    private val lineRange: Span = Span()
    private var letterSpacing = 0f
    /**
     * -1 means no limit on the number of lines.
     */
    private var maxLines = -1
    @JvmField
    var glyphMode = 1
    /**
     * setMultColor writes RGB multipliers into the first three entries, and the same array is
     * handed to every glyph.
     */
    @JvmField
    var colorMatrix = floatArrayOf(
        1.0f, 1.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        0.0f, 0.0f
    )
    private var colorTransform: DropShadow? = null
    private var layoutDirty = false
    private var glyphLayer: DisplayObjectContainer? = null
    /**
     * NaN turns wrapping off. The setter ignores values that FloatUtils.isEqual treats as
     * unchanged.
     */
    var maxWidth = Float.NaN
        set(mw) {
            if (FloatUtils.isEqual(field, mw)) {
                return
            }
            field = mw
            invalidateLayout()
        }
    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidateLayout()
        }
    }

    /**
     * Added in init before any overlay layer exists; applyShadow later inserts that layer at index
     * 0 so overlays draw behind these glyphs.
     */
    private val glyphParent = DisplayObjectContainer()

    init {
        this.isUpdateEnabled = true
        addChild(glyphParent)
        // Marks the layout dirty, so the first update lays out the initial text.
        setStyle(style)
    }

    /**
     * Returns false when only spaces and line feeds remain. For example, with "ab cd", 10 px per
     * glyph and maxWidth 35, the width passes 35 at 'c'. If 'c' cannot break anywhere, the scan
     * back finds the space at 2, giving the span [0,2), "ab".
     */
    private fun findLineBreak(startIndex: Int, endIndex: Int, face: FontFace, span: Span): Boolean {
        var startIndex = startIndex
        // skip leading spaces and line feeds
        for (index in startIndex until endIndex) {
            val ch = text[index]
            if (ch != ' ' && ch != '\n') {
                startIndex = index
                break
            }
            startIndex = index + 1
        }
        if (startIndex >= endIndex) {
            return false
        }
        val maxWidth = maxWidth
        var totalWidth = 0.0f
        for (index in startIndex until endIndex) {
            val ch = text[index]
            // Walks back from the line feed, skipping \r, spaces and line feeds. If everything
            // back to startIndex is whitespace, the loop falls through and the line feed is
            // measured like any other character.
            if (ch == '\n' && startIndex <= index) {
                // end the line after the last visible character before the line feed
                var visibleIndex = index
                while (true) {
                    val ch2 = text[visibleIndex]
                    if (ch2 != '\r' && ch2 != ' ' && ch2 != '\n') {
                        span.start = startIndex
                        span.end = visibleIndex + 1
                        return true
                    }
                    if (visibleIndex == startIndex) {
                        break
                    }
                    visibleIndex--
                }
            }
            totalWidth += face.getGlyphMetrics(ch).width
            if (!maxWidth.isNaN() && totalWidth > maxWidth) {
                // The line ends before the overflowing character. If that character is the line's
                // first, it is kept so that every line takes at least one character.
                if (TextBreaker.canBreakAnywhere(ch)) {
                    span.start = startIndex
                    span.end = index
                    if (startIndex == index) {
                        span.end = index + 1
                    }
                    return true
                }
                // wrap at the last separator of the line
                var separatorIndex = index - 1
                val minSeparatorIndex = startIndex + 1
                while (separatorIndex >= minSeparatorIndex) {
                    val ch2 = text[separatorIndex]
                    if (ch2 == ' ' || ch2 == '-' || ch2 == '/' || ch2 == '.') {
                        span.start = startIndex
                        span.end = separatorIndex
                        return true
                    }
                    separatorIndex--
                }
            }
        }
        // No break was found, so the rest of the text becomes one line.
        span.start = startIndex
        span.end = endIndex
        return true
    }

    private fun invalidateLayout() {
        layoutDirty = true
    }

    private fun applyShadow() {
        val colorTransform = colorTransform
        if (colorTransform == null) {
            for (posI in 0 until overlayGlyphs.size) {
                overlayGlyphs[posI].isVisible = false
            }
            return
        }

        // only the leading visible glyphs get an overlay copy
        var visibleCount = 0
        for (i in 0 until glyphs.size) {
            if (!glyphs[i].isVisible) {
                break
            }
            visibleCount++
        }

        val overlayCount = overlayGlyphs.size
        for (i in 0 until visibleCount) {
            val glyphBitmap = glyphs[i]
            val textureSource = glyphBitmap.textureSource
            val isNew = i >= overlayCount

            if (isNew) {
                val overlayGlyph = TextureBitmap(textureSource)
                overlayGlyphs.add(overlayGlyph)

                var glyphLayer = glyphLayer
                if (glyphLayer == null) {
                    glyphLayer = DisplayObjectContainer()
                    // Index 0 places the overlay layer below glyphParent.
                    addChildAt(glyphLayer, 0)
                    this.glyphLayer = glyphLayer
                }
                glyphLayer.addChild(overlayGlyph)
            }

            val glyphBitmap2 = overlayGlyphs[i]
            if (!isNew) {
                glyphBitmap2.textureSource = textureSource
            }

            glyphBitmap2.x = glyphBitmap.x + colorTransform.offsetX
            glyphBitmap2.y = glyphBitmap.y + colorTransform.offsetY
            glyphBitmap2.scaleX = glyphBitmap.scaleX
            glyphBitmap2.scaleY = glyphBitmap.scaleY
            glyphBitmap2.color = colorTransform.color
            glyphBitmap2.alpha = colorTransform.alpha
            glyphBitmap2.isVisible = true
        }

        // Overlays left over from a longer earlier text are hidden, not removed.
        if (overlayCount > visibleCount) {
            for (posI in visibleCount until overlayCount) {
                overlayGlyphs[posI].isVisible = false
            }
        }
    }

    /**
     * Font changes are only heard while on stage, and the listener is removed in doStageRemoved.
     */
    override fun doStageAdded() {
        fontManager.onChange.add(invalidateListener)
    }

    override fun doStageRemoved() {
        fontManager.onChange.remove(invalidateListener)
    }

    /**
     * Layout must run before the shadow, because layoutText moves the glyphs that the overlays
     * copy and also sets colorDirty.
     */
    override fun doUpdateTransform() {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }

        if (colorDirty) {
            applyShadow()
            colorDirty = false
        }
    }

    fun getFont(): FontFace {
        return fontManager.getFontFace(style)
    }

    fun getFontManager(): FontManager {
        return fontManager
    }

    /**
     * Forces a pending layout so callers get the current size before the next update.
     */
    override fun getHeight(): Float {
            if (layoutDirty) {
                layoutText()
                layoutDirty = false
            }
            return textHeight
        }
    /**
     * Any value set here is overwritten by the next layoutText.
     */
    override fun setHeight(value: Float) {
            if (textHeight == value) {
                return
            }

            textHeight = value
        }

    override fun getWidth(): Float {
            if (layoutDirty) {
                layoutText()
                layoutDirty = false
            }
            return textWidth
        }
    override fun setWidth(value: Float) {
            if (textWidth == value) {
                return
            }

            textWidth = value
        }

    /**
     * This and the getters below return live internal objects whose contents change on each
     * layout.
     */
    fun getLineRange(): Span {
        return lineRange
    }

    fun getLineWidths(): ArrayList<Float> {
        return lineWidths
    }

    fun getLineStarts(): ArrayList<Int> {
        return lineStarts
    }

    fun getGlyphs(): ArrayList<TextureBitmap> {
        return glyphs
    }

    fun getGlyphParent(): DisplayObjectContainer {
        return glyphParent
    }

    fun getText(): String {
        return text
    }

    /**
     * Tints the text: the RGB value becomes the colour multiplier of every glyph.
     */
    fun setMultColor(color: Int) {
        // For example, 0xFF8000 gives multipliers 1.0, about 0.502 and 0.0.
        colorMatrix[0] = (color shr 16 and 0xff) / 255f
        colorMatrix[1] = (color shr 8 and 0xff) / 255f
        colorMatrix[2] = (color and 0xff) / 255f
        // Only existing glyphs are updated here; glyphs created later get colorMatrix in
        // layoutText.
        for (glyph in glyphs) {
            glyph.setColorTransform(colorMatrix)
        }
    }

    /**
     * Affects only glyphs created after this call, and it does not trigger a relayout.
     */
    fun setGlyphMode(value: Int) {
        glyphMode = value
    }

    fun setLetterSpacing(value: Float) {
        if (letterSpacing == value) {
            return
        }
        letterSpacing = value
        invalidateLayout()
    }

    fun setMaxLines(value: Int) {
        if (maxLines == value) {
            return
        }
        maxLines = value
        invalidateLayout()
    }

    /**
     * Only flags the overlay for refresh; the glyph layout is untouched.
     */
    fun setColorTransform(value: DropShadow?) {
        if (colorTransform == value) {
            return
        }
        colorTransform = value
        colorDirty = true
    }

    fun setStyle(newStyle: FontStyle) {
        style = newStyle
        invalidateLayout()
    }

    fun setText(value: String) {
        if (text == value) {
            return
        }

        text = value
        invalidateLayout()
    }

    open fun layoutText() {
        val textLength = text.length
        lineStarts.clear()
        lineWidths.clear()
        val glyphsSize = glyphs.size
        val lineHeight = getFont().lineHeight

        var startIndex = 0
        var i = 0
        var totalHeight = 0.0f
        var totalWidth = 0.0f

        while (findLineBreak(startIndex, textLength, getFont(), lineRange)) {
            lineStarts.add(i)
            var charIndex = lineRange.start
            val end = lineRange.end
            var lineWidth = 0.0f
            var x = 0.0f
            while (charIndex < end) {
                val char = getFont().getGlyphMetrics(text[charIndex])
                // i counts glyphs across all lines, so the glyphs pool holds lines back to back.
                val needsAdd = i >= glyphsSize
                if (needsAdd) {
                    val glyph = TextureBitmap(char.texture, true)
                    glyph.mode = glyphMode
                    glyph.setColorTransform(colorMatrix)
                    glyphs.add(glyph)
                    glyphParent.addChild(glyph)
                }
                val glyph2 = glyphs[i]
                if (!needsAdd) {
                    // A reused glyph takes the texture of its new character.
                    glyph2.textureSource = checkNotNull(char.texture)
                }
                glyph2.x = x + char.x
                // Lines stack down by lineHeight, with each glyph raised by the font ascent plus
                // its own y offset.
                glyph2.y = -getFont().ascent.toFloat() + totalHeight + char.y
                glyph2.isVisible = true
                // letterSpacing follows every character, but lineWidth uses the last glyph's right
                // edge, so trailing spacing is not counted.
                x += char.width + letterSpacing
                lineWidth = glyph2.x + glyph2.width
                i++
                charIndex++
            }
            totalHeight += lineHeight
            try {
                lineWidths.add(lineWidth)
            } catch (e: Exception) {
                ErrorReporter.setFloat("posY", totalHeight)
                ErrorReporter.setString("textToMeasure", text)
                ErrorReporter.report(IllegalStateException("TextField.OutOfMemoryError"))
            }
            // Past 1000 lines, the loop reports the problem and stops laying out.
            if (lineWidths.size > 1000) {
                ErrorReporter.setFloat("posY", totalHeight)
                ErrorReporter.setString("textToMeasure", text)
                ErrorReporter.report(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            totalWidth = Math.max(lineWidth, totalWidth)
            // After a wrap at a space, that space is skipped so the next line does not start with
            // it.
            startIndex = lineRange.end
            if (startIndex < text.length && text[startIndex] == ' ') {
                startIndex++
            }
            if (maxLines != -1 && lineStarts.size >= maxLines) {
                break
            }
        }
        // Glyphs left over from an earlier, longer layout are hidden for reuse.
        if (glyphsSize > i) {
            for (index in i until glyphsSize) {
                glyphs[index].isVisible = false
            }
        }
        colorDirty = true
        var alignment = alignment
        // -1 is handled the same as 0: left-aligned.
        if (alignment == -1) {
            alignment = 0
        }
        if (alignment != 0) {
            // End marker, so the last line also has a glyph range.
            lineStarts.add(i)
            val lineCount = lineStarts.size - 1
            for (line in 0 until lineCount) {
                val start = lineStarts[line]
                val lineEnd = lineStarts[line + 1]
                val lineWidth = lineWidths[line]
                val shift = if (alignment == 2) -lineWidth else totalWidth / 2 - lineWidth / 2
                for (index in start until lineEnd) {
                    val glyph = glyphs[index]
                    glyph.x = glyph.x + shift
                }
            }
        }
        if (textWidth != totalWidth || textHeight != totalHeight) {
            textWidth = totalWidth
            textHeight = totalHeight
        }
    }

    /**
     * Character range of one line, filled by findLineBreak.
     */
    class Span {
        @JvmField
        var start = 0
        @JvmField
        var end = 0
    }

    companion object
}
