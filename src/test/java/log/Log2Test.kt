/*
 * Checks Log2's two global switches against the log Robolectric captures for tag T. Nothing is
 * written while debug is off, verbose output needs both switches on, and a message without
 * arguments passes through unformatted. tearDown turns both switches off, since they are shared
 * state.
 */
package log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Log2Test {
    @After
    fun tearDown() {
        Log2.debugEnabled = false
        Log2.verboseEnabled = false
    }

    private fun messages() = ShadowLog.getLogsForTag("T").map { it.msg }

    @Test
    fun outputNeedsDebugEnabledAndVerboseNeedsBoth() {
        Log2.verboseEnabled = true
        Log2.debug("T", "off %d", 1)
        Log2.verbose("T", "off")
        // With debug off, verbose stays silent even though its own switch is on.
        assertEquals(emptyList<String>(), messages())

        Log2.debugEnabled = true
        Log2.debug("T", "n=%d", 5)
        // without arguments the message is not formatted
        Log2.debug("T", "100%")
        Log2.verbose("T", "verbose")
        Log2.verboseEnabled = false
        Log2.verbose("T", "hidden")
        assertEquals(listOf("n=5", "100%", "verbose"), messages())
    }
}
