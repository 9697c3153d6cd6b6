/*
 * Opens a landscape by id into a LandscapeHost on a stage and checks the swap and the view's
 * layout. The host gets a context whose effects map resolves the sky id. It is added to the stage
 * and sized, and its changeDispatcher records every swap. After OpenLandscapeTask, the host's
 * landscape must be a new EmptyLandscape, reported once as a LandscapeSwap, attached, and drawn on
 * the same stage. Removing the host must detach it.
 */
package yo.lib.mp.gl.landscape.core

import app.layout2.SkinRegistry
import app.scene.registry.SkyLandscapeFactory
import app.sky.EmptyLandscape
import app.weather.landscape.WeatherStage
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.placeLocation
import testutil.registerMainThread
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class OpenLandscapeTaskTest {
    @Test
    fun theSkyOpensByIdIntoTheHostAndItsViewIsOnTheStage() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        val stage = WeatherStage(renderer)
        // The stage's UI controller is a SkinRegistry whose initSkin does nothing, so no skin is
        // set up in this test.
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        context.getEffects().map["com.yowindow.sky"] = SkyLandscapeFactory
        LandscapeInfoCollection.put(LandscapeInfo("com.yowindow.sky").also { it.manifest = LandscapeManifest() })
        val host = LandscapeHost(context)
        stage.addChild(host)
        // 1000 by 600 matches the renderer. The height of 600 is what the sky's scaled height is
        // compared with below.
        host.setSize(1000f, 600f)
        val swaps = ArrayList<Any?>()
        host.changeDispatcher.addLambda { swaps.add(it) }

        val task = OpenLandscapeTask(host, "com.yowindow.sky")
        runToFinish(task)

        assertTrue(task.isSuccess)
        val landscape = host.landscape
        assertTrue(landscape is EmptyLandscape)
        // The host has its own emptyLandscape. assertNotSame shows the task put a different
        // landscape in its place.
        assertNotSame(host.emptyLandscape, landscape)
        // single() fails unless exactly one swap was dispatched.
        assertSame(landscape, (swaps.single() as LandscapeSwap).newLandscape)
        assertTrue(landscape.isAttached())
        val view = landscape.requiredView
        assertSame(stage, view.skyLayer.getSky().stage)
        // The sky has no land below it, so it fills the host's height.
        assertEquals(600f, view.skyRenderer.getHeight() * view.skyRenderer.getScale(), 1f)

        // Taken off the stage, the host detaches its landscape.
        stage.removeChild(host)
        // The landscape is detached only by the host leaving the stage. The test itself never
        // detaches it.
        assertFalse(landscape.isAttached())
    }
}
