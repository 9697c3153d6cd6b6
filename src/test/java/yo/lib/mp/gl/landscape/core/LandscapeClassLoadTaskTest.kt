/*
 * Checks that LandscapeTaskFactory builds a landscape from an id through the factory registered in
 * the context's effects map. setUp builds a renderer, a stage and a context, maps the sky id to
 * SkyLandscapeFactory, and puts a matching LandscapeInfo with an empty manifest into
 * LandscapeInfoCollection. One test attaches the loaded landscape to the stage and checks its
 * view. The other expects an unknown id to fail.
 */
package yo.lib.mp.gl.landscape.core

import app.scene.registry.SkyLandscapeFactory
import app.sky.EmptyLandscape
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.testStage
import testutil.registerMainThread
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class LandscapeClassLoadTaskTest {
    private lateinit var stage: WeatherStage
    private lateinit var context: landscape2.LandscapeContext

    @Before
    fun setUp() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        stage = testStage(renderer)
        context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        // The id is registered both in the effects map and in LandscapeInfoCollection, the two
        // places the test's lookups go through.
        context.getEffects().map["com.yowindow.sky"] = SkyLandscapeFactory
        val info = LandscapeInfo("com.yowindow.sky")
        info.manifest = LandscapeManifest()
        LandscapeInfoCollection.put(info)
    }

    @Test
    fun theSkyOpensByIdFromTheContextsRegistryIntoAViewOnTheStage() {
        val task = LandscapeTaskFactory.create(context, "com.yowindow.sky")
        runToFinish(task)

        assertTrue(task.isSuccess)
        val landscape = task.landscape
        assertTrue(landscape is EmptyLandscape)
        // Added to the stage before sizing and attaching, so the sky checked at the end belongs to
        // this stage.
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(landscape.getLandscapeInfo())
        val view = landscape.requiredView
        assertTrue(view.isAttached)
        assertSame(stage, view.skyLayer.getSky().stage)
    }

    @Test(expected = IllegalStateException::class)
    fun anUnknownIdWithoutAVillageToFallBackOnFails() {
        // This id has neither an effect nor a LandscapeInfo, so running its task must throw.
        runToFinish(LandscapeTaskFactory.create(context, "com.yowindow.nowhere"))
    }
}
