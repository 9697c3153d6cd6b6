/*
 * Opens the sky landscape through its factory onto a test stage. It checks that the landscape and
 * its view become attached and that the sky's display object sits on that stage as the first child
 * of its parent. It also checks that the sky renderer's scale is positive.
 */
package app.sky

import app.scene.registry.SkyLandscapeFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.testStage
import testutil.registerMainThread
import testutil.testLandscapeContext
import testutil.testRenderer
import app.layout2.SkinRegistry
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class EmptyLandscapeTest {
    @Test
    fun theSkyLandscapeOpensIntoAViewOnTheStage() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        // The app's stages have their skin controller, which the sky's controls need.
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.sky")
        // An empty manifest is enough for the sky landscape to open.
        info.manifest = LandscapeManifest()

        // The steps run in order: attach to the context and info, add to the stage, size the view,
        // and then attach the landscape, which builds the view.
        val landscape = SkyLandscapeFactory()
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)

        assertTrue(landscape.isAttached())
        val view = landscape.requiredView
        assertTrue(view.isAttached)
        val sky = view.skyLayer.getSky()
        // The sky is drawn on the stage, beneath the land, and sized to the view.
        assertSame(stage, sky.stage)
        // Index 0 is the first child, drawn before its siblings.
        assertEquals(0, sky.parent!!.children.indexOf(sky))
        assertTrue(view.skyRenderer.getScale() > 0f)
    }
}
