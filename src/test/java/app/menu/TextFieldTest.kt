/*
 * Measures DefaultTextField with a 20 px default font. A single line is one line height tall. A
 * maxWidth one pixel short of that line breaks it at the space into two narrower lines. Line feeds
 * each start a new line, and empty text measures zero by zero.
 */
package app.menu

import android.graphics.Typeface
import app.bitmap.DefaultTextField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadRegistry
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextFieldTest {
    private lateinit var stage: Stage
    /**
     * One style is shared by both tests, so the expected heights are always multiples of the same
     * font's line height.
     */
    private val style = FontStyle(Typeface.DEFAULT, 20)

    @Before
    fun setUp() {
        registerMainThread()
        // Each test gets a stage whose renderer uses the test thread's controller.
        stage = Stage(MpPixiRenderer("test").apply { threadController = ThreadRegistry.current() })
    }

    @Test
    fun measuresOneLineAndWrapsAtSpaces() {
        val field = DefaultTextField(style)
        field.setText("abc def")
        val lineHeight = field.getFont().lineHeight
        val oneLine = field.width
        assertTrue(oneLine > 0f)
        assertEquals(lineHeight, field.height, 0.01f)

        // Narrower than the text: it breaks at the space, and each line is narrower.
        field.maxWidth = oneLine - 1f
        // "abc def" has a single space, so a limit of oneLine - 1 forces exactly one break and the
        // height doubles.
        assertEquals(2 * lineHeight, field.height, 0.01f)
        assertTrue(field.width < oneLine)
        assertEquals(2, field.getLineWidths().size)
    }

    @Test
    fun lineFeedsEndLinesAndEmptyTextHasNoSize() {
        val field = DefaultTextField(style)
        field.setText("a\nb\nc")
        // Two line feeds split the text into three segments, giving three line heights.
        assertEquals(3 * field.getFont().lineHeight, field.height, 0.01f)

        field.setText("")
        assertEquals(0f, field.width, 0f)
        assertEquals(0f, field.height, 0f)
    }
}
