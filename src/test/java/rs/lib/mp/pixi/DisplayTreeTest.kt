package rs.lib.mp.pixi

import testutil.Motion
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    private lateinit var stage: Stage

    private class Probe : DisplayObjectContainer() {
        val log = ArrayList<String>()
        override fun doAdded() { log.add("added") }
        override fun doRemoved() { log.add("removed") }
        override fun doStageAdded() { log.add("stageAdded") }
        override fun doStageRemoved() { log.add("stageRemoved:" + (stage != null)) }
        override fun doDispose() { log.add("dispose") }
    }

    /** Disposes itself as it leaves the stage, as an autodisposed actor does. */
    private class SelfDisposer(val log: ArrayList<String>) : DisplayObject() {
        override fun doStageRemoved() { if (!isDisposed) dispose() }
        override fun doDispose() { log.add("dispose") }
    }

    private class Tap(val events: ArrayList<String>, val tag: String) : DisplayObjectContainer() {
        init { hitRect = Rect2(0f, 0f, 10f, 10f) }
        override fun doMotion(e: PixiEvent) { events.add(tag) }
    }


    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
        stage = Stage(MpPixiRenderer("test"))
    }

    @Test
    fun childrenParentAndStage() {
        val group = DisplayObjectContainer()
        val probe = Probe()
        group.addChild(probe)
        assertSame(group, probe.parent)
        assertNull(probe.stage)
        assertEquals(listOf("added"), probe.log)

        // Adding the branch to the stage puts the whole subtree on stage.
        stage.addChild(group)
        assertSame(stage, probe.stage)
        assertEquals(listOf("added", "stageAdded"), probe.log)

        // Moving a child to another container takes it from the first one.
        val other = DisplayObjectContainer()
        other.name = "other"
        stage.addChildAt(other, 0)
        other.addChild(probe)
        assertEquals(0, group.children.size)
        assertSame(other, probe.parent)
        assertSame(other, stage.getChildByNameOrNull("other"))
        assertNull(stage.getChildByNameOrNull("missing"))

        // Leaving the stage is reported while the stage is still set; dispose removes the child.
        probe.dispose()
        assertNull(probe.parent)
        assertNull(probe.stage)
        assertEquals(listOf("added", "stageAdded", "stageRemoved:true", "removed", "added", "stageAdded",
            "stageRemoved:true", "removed", "dispose"), probe.log)
        assertTrue(probe.isDisposed)
        assertEquals(0, other.children.size)
    }

    @Test
    fun aChildThatDisposesItselfAsItLeavesTheStageLetsTheWalkGoOn() {
        val group = DisplayObjectContainer()
        val log = ArrayList<String>()
        val first = Probe()
        val last = Probe()
        group.addChild(SelfDisposer(log))
        group.addChild(first)
        group.addChild(SelfDisposer(log))
        group.addChild(last)
        stage.addChild(group)

        // the tree leaves the stage whole: each self-disposer is disposed once, every other child is told
        stage.removeChild(group)
        assertEquals(listOf("dispose", "dispose"), log)
        assertEquals(listOf(first, last), group.children)
        for (probe in listOf(first, last)) {
            assertNull(probe.stage)
            assertEquals(listOf("added", "stageAdded", "stageRemoved:true"), probe.log)
        }

        // disposed while on the stage: leaving it disposes the child from within, still only once
        log.clear()
        val direct = SelfDisposer(log)
        stage.addChild(direct)
        direct.dispose()
        assertEquals(listOf("dispose"), log)
    }

    @Test
    fun globalCoordinates() {
        val outer = DisplayObjectContainer()
        outer.x = 100f
        outer.y = 50f
        outer.scale = 2f
        val inner = DisplayObjectContainer()
        inner.x = 10f
        inner.pivotY = 5f
        inner.rotation = (Math.PI / 2).toFloat()
        outer.addChild(inner)
        stage.addChild(outer)

        // (1, 0) in inner: pivot shift to (1, -5), rotate by 90 degrees to (5, 1), move to (15, 1),
        // scale by 2 and move to (130, 52).
        val p = inner.localToGlobal(MutablePoint(1f, 0f))
        assertEquals(130f, p.x, 1e-4f)
        assertEquals(52f, p.y, 1e-4f)
        val back = inner.globalToLocal(p, p)
        assertEquals(1f, back.x, 1e-4f)
        assertEquals(0f, back.y, 1e-4f)
    }

    @Test
    fun hitTestAndVisibility() {
        val events = ArrayList<String>()
        val bottom = Tap(events, "bottom")
        val top = Tap(events, "top")
        top.x = 5f
        val group = DisplayObjectContainer()
        group.addChild(bottom)
        group.addChild(top)
        stage.addChild(group)

        // The later child is above and gets the event first; the event then goes to the parents.
        stage.onTouch(Motion(0, 7f, 2f), 0L)
        assertEquals(listOf("top"), events)
        events.clear()
        stage.onTouch(Motion(0, 2f, 2f), 0L)
        assertEquals(listOf("bottom"), events)

        // Hidden or non-interactive objects are not hit.
        events.clear()
        top.isVisible = false
        stage.onTouch(Motion(0, 7f, 2f), 0L)
        assertEquals(listOf("bottom"), events)
        events.clear()
        group.isInteractive = false
        val miss = Motion(0, 7f, 2f)
        stage.onTouch(miss, 0L)
        assertTrue(events.isEmpty())
        assertNull(miss.hitTarget)
        assertFalse(top.isVisible)
    }

    @Test
    fun colorTransformsCombineDownTheTree() {
        val renderer = stage.renderer
        val group = DisplayObjectContainer()
        val child = DisplayObject()
        group.addChild(child)
        stage.addChild(group)
        val groupCt = group.requestColorTransform()
        groupCt[3] = 0.5f
        group.colorTransform = groupCt
        val childCt = child.requestColorTransform()
        ColorTransform.setColor(childCt, 0xff0000)
        child.colorTransform = childCt

        renderer.renderFrame(1000L)
        // The child's flat red keeps its offsets and takes the group's alpha multiplier.
        val composite = child.compositeColorTransform
        assertEquals(0.5f, composite[3], 1e-6f)
        assertEquals(1f, composite[4], 1e-6f)
        assertEquals(0f, composite[0], 1e-6f)
        assertFalse(child.isColorTransformInvalid)

        // A change on the parent reaches the child on the next frame.
        groupCt[3] = 0.25f
        group.colorTransform = groupCt
        assertTrue(child.isColorTransformInvalid)
        renderer.renderFrame(1016L)
        assertEquals(0.25f, child.compositeColorTransform[3], 1e-6f)
        assertEquals(16L, renderer.ticker.deltaMs)
    }
}
