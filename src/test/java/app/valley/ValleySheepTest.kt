package app.valley

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import testutil.showMoment
import testutil.placeLocation
import testutil.registerMainThread
import testutil.testLandscapeContext
import testutil.testRenderer
import testutil.testStage
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class ValleySheepTest {
    /**
     * The valley's sheep over a season tree of their own, whose "Sheep" symbol is a plain bitmap.
     */
    private class MeadowLandscape(val sheep: SheepPart) : Landscape() {
        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            val book = object : LandscapePart("book") {
                override fun doCreateDob(): DisplayObject = DisplayObjectContainer()
                override fun buildDobForKeyOrNull(key: String) = if (key == "Sheep") TextureBitmap(null) else null
            }
            book.add(sheep)
            view.landscapeDisplay.add(book)
        }
    }

    @Test
    fun theFlockGrazesOverTicksOnTheMeadow() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.valley")
        info.manifest = LandscapeManifest()
        val landscape = MeadowLandscape(SheepPart())
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)

        val flock = landscape.sheep.flock!!
        val sheep = landscape.sheep.container.children.map { it as Sheep }
        assertEquals(6, sheep.size)
        // One of them is the dark sheep.
        assertEquals(1, sheep.count { it.color == 0x555555 })
        // The flock can't be populated twice.
        assertTrue(runCatching { flock.populate(1) }.isFailure)

        // In daylight the dark sheep shows darker than the others; after sunset they fade out.
        fun light(s: Sheep) = s.content.colorTransform
        showMoment(context, "2026-06-21T12:00:00Z", null)
        val dark = sheep.single { it.color == 0x555555 }
        val white = sheep.first { it !== dark }
        assertTrue(light(dark)[4] < light(white)[4])
        val dayAlpha = light(white)[3]
        showMoment(context, "2026-06-21T23:30:00Z", null)
        assertTrue(light(white)[3] < dayAlpha)

        context.setPlay(true)
        val pivotX = flock.pivotRect.x
        val start = sheep.map { Pair(it.worldX, it.worldZ) }
        var time = 1000L
        repeat(300) {
            time += 33
            renderer.ticker.tick(time)
        }
        // Ten seconds on, the pivot has wandered and every sheep has stepped.
        assertNotEquals(pivotX, flock.pivotRect.x)
        sheep.forEachIndexed { i, it -> assertNotEquals(start[i], Pair(it.worldX, it.worldZ)) }
        // They keep to the meadow's depths, between its near line and its far edge.
        val projector = flock.projector!!
        val vectorScale = landscape.requiredView.vectorScale
        sheep.forEach {
            assertTrue(it.worldZ > projector.toZ(-10f * vectorScale))
            assertTrue(it.worldZ < projector.toZ(-250f * vectorScale))
        }
    }
}
