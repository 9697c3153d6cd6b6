/*
 * Checks that a TappableMaterialPart in a sky landscape's view answers taps only when interactive
 * and only inside its hitRect. openWith builds the renderer, stage and context, attaches a
 * landscape from SkyLandscapeFactory, adds the part to its view and the landscape to the stage,
 * and then sizes and attaches it. Every onTap event is collected in taps. tapAt sends two touch
 * events, codes 0 then 1, at one point through the stage.
 */
package yo.lib.mp.gl.landscape.parts

import testutil.Motion
import testutil.testStage
import app.scene.registry.SkyLandscapeFactory
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import testutil.placeLocation
import testutil.registerMainThread
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class TappableMaterialPartTest {

    private lateinit var stage: WeatherStage
    private lateinit var landscape: Landscape
    private val taps = ArrayList<PixiEvent?>()

    private fun openWith(part: TappableMaterialPart) {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.sky")
        // The default view is 1000 by 600, the same as the renderer and the size set below, so tap
        // points are given in that space.
        info.manifest = LandscapeManifest().apply { defaultView.width = 1000; defaultView.height = 600 }
        landscape = SkyLandscapeFactory()
        landscape.attach(context, info)
        part.onTap.add { taps.add(it) }
        // The part goes into the view before the landscape is put on the stage and attached, so it
        // is attached along with the landscape.
        landscape.requiredView.add(part)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)
    }

    private fun tapAt(x: Float, y: Float) {
        stage.onTouch(Motion(0, x, y), 0L)
        stage.onTouch(Motion(1, x, y), 0L)
    }

    @Test
    fun anInteractivePartAnswersATapInsideItsHitRect() {
        val part = TappableMaterialPart("bench", 100f)
        part.interactive = true
        // The hit rect spans 0 to 50 on both axes: (20, 20) lies inside it and (80, 80) outside.
        part.hitRect = Rect2(0f, 0f, 50f, 50f)
        openWith(part)

        assertTrue(part.isAttached)
        tapAt(20f, 20f)
        assertEquals(1, taps.size)
        tapAt(80f, 80f)
        assertEquals(1, taps.size)
    }

    @Test
    fun aPartThatIsNotInteractiveTakesNoTaps() {
        val part = TappableMaterialPart("bench", 100f)
        // Same hit rect and tap point as the first test, but interactive is left at its default.
        part.hitRect = Rect2(0f, 0f, 50f, 50f)
        openWith(part)

        tapAt(20f, 20f)
        assertEquals(0, taps.size)
    }
}
