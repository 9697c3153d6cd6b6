/*
 * Checks that ErrorReporter passes errors and typed extra values to an installed Logger, and that
 * its Debug side passes them on only while BuildFlags.debug is set. The fake logger writes each
 * call into received as a "kind key=value" string, so each test compares one list in call order.
 * tearDown removes the reporter and clears the debug flag after each test.
 */
package app.bridge

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    private val received = ArrayList<String>()

    /**
     * Each typed log method records its own kind word, so the expected list also shows which
     * overload setExtra picked.
     */
    private val reporter = object : Logger {
        override fun logBoolean(str: String, z: Boolean) { received.add("boolean $str=$z") }
        override fun logError(th: Throwable) { received.add("error ${th.message}") }
        override fun logFloat(str: String, f: Float) { received.add("float $str=$f") }
        override fun logInt(str: String, i: Int) { received.add("int $str=$i") }
        override fun logLong(str: String, j: Long) { received.add("long $str=$j") }
        override fun logMessage(str: String) { received.add("message $str") }
        override fun logString(str: String, str2: String?) { received.add("string $str=$str2") }
    }

    @After
    fun tearDown() {
        ErrorReporter.setReporter(null)
        BuildFlags.debug = false
    }

    @Test
    fun installedReporterReceivesErrorsAndTypedValues() {
        // Reported before any reporter is installed, so it must not show up in received.
        ErrorReporter.report(IllegalStateException("before"))
        ErrorReporter.setReporter(reporter)
        ErrorReporter.setExtra("count", 3)
        ErrorReporter.setExtra("visible", true)
        ErrorReporter.setExtra("scale", 1.5f)
        // A null extra goes through logString and is recorded as "null".
        ErrorReporter.setExtra("id", null)
        ErrorReporter.report(IllegalStateException("after"))

        assertEquals(listOf("int count=3", "boolean visible=true", "float scale=1.5", "string id=null", "error after"), received)
    }

    @Test
    fun debugReportsOnlyInDebugBuilds() {
        ErrorReporter.setReporter(reporter)
        // With debug still off, neither this extra nor the next report may reach the logger.
        ErrorReporter.Debug.setExtra("url", "a")
        ErrorReporter.Debug.report(IllegalStateException("release"))
        BuildFlags.debug = true
        ErrorReporter.Debug.setExtra("url", "b")
        ErrorReporter.Debug.report(IllegalStateException("debug"))

        assertEquals(listOf("string url=b", "error debug"), received)
    }
}
