/*
 * Checks that a GuideController runs guides one at a time, in the order they are started. A stub
 * window hosts the controller, and two Tip features count how often onShow runs. Completing or
 * dismissing the current guide hands control to the next queued one, and the first tip's event
 * listener records what it is passed when it ends.
 */
package guide

import app.model.AppWindow
import app.model.GuideController
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Guides run one at a time, in order, and each shows once. */
@RunWith(RobolectricTestRunner::class)
class GuideControllerTest {
    /**
     * Every window hook is left empty, because the controller only needs an AppWindow to be built
     * on.
     */
    private class Window : AppWindow("test") {
        override fun onPauseContent() {}
        override fun onResume() {}
        override fun onStartContent() {}
        override fun onStopContent() {}
        override fun onPreloadFinished() {}
        override fun onAction() {}
        override fun onPreloadCleanup() {}
    }

    private class Tip(controller: GuideController) : Feature(controller) {
        var shown = 0

        init {
            // Each tip asks to be shown as soon as its turn comes, so onShow runs inside
            // startGuide or inside the previous guide's completion, as the counts below expect.
            showAtOnce = true
        }

        override fun onShow() {
            shown++
        }
    }

    @Before
    fun setUp() {
        AppContext.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun guidesShowOnceOneAtATime() {
        val controller = GuideController(Window())
        val first = Tip(controller)
        val second = Tip(controller)
        var ended: Any? = null
        first.event.add { ended = it }
        controller.startGuide(first)
        // The second guide queues behind the first and is not shown until the first one ends.
        controller.startGuide(second)
        assertEquals(1, first.shown)
        assertEquals(0, second.shown)

        first.complete()
        // A second complete on a guide that has already ended must change nothing: there is no
        // second show and no extra hand-over.
        first.complete()
        assertSame(first, ended)
        assertFalse(first.skipped)
        assertEquals(1, first.shown)
        assertEquals(1, second.shown)
        assertSame(second, controller.currentGuide)

        // Dismissing ends the guide as skipped, and with nothing queued the controller is left
        // with no guide.
        second.dismiss()
        assertTrue(second.skipped)
        assertFalse(controller.hasGuide())
    }
}
