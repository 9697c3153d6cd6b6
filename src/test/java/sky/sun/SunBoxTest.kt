/*
 * Builds the sky landscape on a test stage whose sky atlas is made of 66x66 stub images. It then
 * adds a SunBox to the landscape's sky and checks the sun's height and visibility at three times
 * of one day. Each time is applied through showMoment. The box's content is then hidden and shown
 * and the box validated, so the sun is placed for the new moment before its y is read.
 */
package sky.sun

import app.scene.registry.SkyLandscapeFactory
import fb.MpFbDisplayObject
import fb.MpFbRegion
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTree
import testutil.placeLocation
import testutil.testStage
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class SunBoxTest {
    @Test
    fun theSunStandsHigherAtNoonThanInTheMorningAndHidesAtNight() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val texture = PixiTexture(renderer.textureManager, 0)
        renderer.textureManager.textures.add(texture)
        fun image(name: String) = MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0,
            visible = "true", region = MpFbRegion(0f, 0f, 66f, 66f))
        stage.textures.repoTask
        // The tree lists each named image plus the moon phase images 00 to 15, each number padded
        // to two digits, and all of them share one 66x66 region of the stub texture.
        stage.textures.skyAtlasTask.spriteTree =
            SpriteTree(texture, MpFbDisplayObject(children = listOf("moon_back", "crown", "plane1", "plane_red_light", "plane_trace_1").map { image(it) } +
                (0 until 16).map { image("moon_phase_" + (if (it < 10) "0$it" else "$it")) }))
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.sky")
        info.manifest = LandscapeManifest()
        val landscape = SkyLandscapeFactory()
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)
        val sky = landscape.requiredView.skyLayer.getSky()
        val box = SunBox(sky)
        sky.addChild(box)
        box.setSize(1000f, 600f)
        // The sky's size in its own units, as a view with land lays it out.
        box.getSkyModel().setSize(733f, 400f)

        fun sunAt(isoLocal: String): SunActor {
            showMoment(context, isoLocal, null)
            // Hidden, shown again and then validated, so every reading goes through the same
            // sequence whatever the previous time left visible.
            box.setContentVisible(false)
            box.setContentVisible(true)
            box.validate()
            return box.sun
        }
        val morning = sunAt("2026-06-21T06:00:00Z").y
        assertTrue(box.sun.isVisible)
        val noon = sunAt("2026-06-21T12:00:00Z").y
        assertTrue(box.sun.isVisible)
        // y grows downward, so the higher noon sun has the smaller y.
        assertTrue("noon $noon, morning $morning", noon < morning)
        assertFalse(sunAt("2026-06-21T23:30:00Z").isVisible)
    }
}
