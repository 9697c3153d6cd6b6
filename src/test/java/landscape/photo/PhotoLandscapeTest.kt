/*
 * Tests photo landscapes end to end. Each test writes a landscape folder into a temporary folder:
 * a JSON manifest plus images named photo, mask and, optionally, night or water variants. The
 * folder is opened by the id built from its path, through the same OpenLandscapeTask the app uses,
 * and the resulting view is then inspected. openPhotoLandscape sets up shared app state
 * (AppHolder, fresh Options, the water option on), a 1000 x 600 renderer with a WeatherStage, and
 * a moment at the given time. It then pumps the main looper until the task finishes or ten seconds
 * pass.
 */
package landscape.photo

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import app.water.WaterLayer
import app.layout2.SkinRegistry
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.android.RslibMpNative
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.SpriteBatcher
import testutil.Motion
import system.AppHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import testutil.placeLocation
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import java.io.File
import java.time.Duration

/**
 * A photo landscape folder (manifest, photo and sky mask), written here, opens by its file id;
 * at night its night view is shown; water in the manifest brings a water layer over its mask.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeTest {
    /**
     * JUnit creates and deletes a fresh temporary folder for each test, so folder names such as
     * lake can repeat across tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aPhotoLandscapeFolderOpensWithItsPhotoSized() {
        val server = startLandscapeServer()
        val dir = folder.newFolder("lake")
        // The manifest gives the landscape a 40 x 30 size, matching the pictures written next.
        File(dir, "landscape.ywlj").writeText("""{"name":"Lake","width":40,"height":30,"wantSky":true,"horizonLevel":15}""")
        // writePng always writes PNG data, here under the .jpg name the landscape looks for.
        writePng(File(dir, "photo.jpg"), 40, 30, Color.GREEN)
        writePng(File(dir, "mask.png"), 40, 30, Color.BLACK)

        val (task, host) = openPhotoLandscape(dir, "2024-06-21T12:00:00Z")

        assertTrue(task.isSuccess)
        val landscape = host.landscape as PhotoLandscape
        assertEquals("Lake", landscape.info!!.manifest.name)
        // localPath is the folder's absolute path, the same path the id was built from.
        assertEquals(dir.absolutePath, landscape.localPath)
        val view = landscape.requiredView as PhotoLandscapeView
        assertEquals("view.default", view.name)
        assertEquals(40, view.landWidth)
        assertEquals(30, view.landHeight)
        // The photo sprite sits inside the container named land.content, and exactly one is
        // expected there.
        val content = view.landscapeDisplay.container.getChildByNameOrNull("land.content") as DisplayObjectContainer
        val sprite = content.children.filterIsInstance<PhotoSprite>().single()
        // The sprite covers the picture, 40 x 30, and nothing beyond it.
        assertTrue(sprite.hitTest(39f, 29f))
        // x = 41 lies past the 40-pixel width, so the hit test fails there.
        assertFalse(sprite.hitTest(41f, 10f))
        stopLandscapeServer(server)
    }

    @Test
    fun atNightTheNightViewIsShownWithItsOwnPhoto() {
        val server = startLandscapeServer()
        val dir = folder.newFolder("town")
        // The manifest adds a view with id night at 20 x 10, and its pictures are written under
        // the night_ prefix.
        File(dir, "landscape.ywlj").writeText(
            """{"name":"Town","width":40,"height":30,"views":[{"id":"night","width":20,"height":10}]}"""
        )
        writePng(File(dir, "photo.jpg"), 40, 30, Color.GREEN)
        writePng(File(dir, "mask.png"), 40, 30, Color.BLACK)
        writePng(File(dir, "night_photo.jpg"), 20, 10, Color.BLUE)
        writePng(File(dir, "night_mask.png"), 20, 10, Color.BLACK)

        // Midnight at Greenwich: the sun is far below 1.5 degrees.
        val (task, host) = openPhotoLandscape(dir, "2024-01-01T00:00:00Z")

        assertTrue(task.isSuccess)
        val view = (host.landscape as PhotoLandscape).requiredView as PhotoLandscapeView
        // The night view is named view.night and takes its size from its own manifest entry, not
        // from the landscape's 40 x 30.
        assertEquals("view.night", view.name)
        assertEquals(20, view.landWidth)
        assertEquals(10, view.landHeight)
        stopLandscapeServer(server)
    }

    @Test
    fun waterInTheManifestOpensAWaterLayerWhoseRipplesMove() {
        val server = startLandscapeServer()
        val (task, host) = openPhotoLandscape(writeLake(), "2024-06-21T12:00:00Z")

        assertTrue(task.isSuccess)
        val view = (host.landscape as PhotoLandscape).requiredView as PhotoLandscapeView
        // The water layer is added to the view's container under the name waterLayer.
        val layer = view.landscapeDisplay.container.getChildByNameOrNull("waterLayer") as WaterLayer
        // The mask's water rows give the layer's rect: from row 20 of 0..29 down to the bottom
        val rect = view.viewInfo.water!!.maskRect!!
        // The rect is normalized to 0..1. The first white row, 20, divided by the last row index,
        // 29, gives about 0.69, and the white rows run to the bottom, so bottom is 1.
        assertEquals(20f / 29, rect.y, 1e-4f)
        assertEquals(1f, rect.bottom, 1e-4f)
        assertEquals(0f, rect.x, 1e-4f)

        host.setContentPlay(true)
        val renderer = host.requireStage().renderer
        // The renderer gets a SpriteBatcher backed by RslibMpNative before any frame is drawn.
        renderer.renderBatch = SpriteBatcher(renderer, RslibMpNative)
        fun frames(n: Int) = repeat(n) {
            // Each frame waits 17 ms first, so real time passes between draws.
            Thread.sleep(17)
            renderer.beginBatch()
            renderer.renderDisplayObject(host.requireStage())
            renderer.endBatch()
        }
        frames(2)
        // After two frames the layer must be initialized, with no ripple level yet.
        assertTrue(layer.isInitialized)
        val ripples = layer.getTouchRipples()
        assertEquals(0f, ripples.level(), 0f)
        // A finger held on the water sends ripples out; once it lifts they die down
        val p = layer.localToGlobal(MutablePoint(20f, 25f))
        // Action 0 presses here, and action 1, sent later, lifts, following Android's MotionEvent
        // codes.
        host.requireStage().onTouch(Motion(0, p.x, p.y), 0L)
        frames(10)
        val moving = ripples.level()
        assertTrue(moving > 0f)
        host.requireStage().onTouch(Motion(1, p.x, p.y), 0L)
        frames(200)
        // After 200 more frames, about 3.4 s of sleeps, the level must have fallen below half of
        // its reading while the finger was down.
        assertTrue(ripples.level() < moving / 2)
        stopLandscapeServer(server)
    }

    @Test
    fun theWaterOptionTakesTheWaterAwayAndBringsItBack() {
        val server = startLandscapeServer()
        val (_, host) = openPhotoLandscape(writeLake(), "2024-06-21T12:00:00Z")
        val container = ((host.landscape as PhotoLandscape).requiredView as PhotoLandscapeView).landscapeDisplay.container
        val first = container.getChildByNameOrNull("waterLayer") as WaterLayer

        GeneralOptions.toShowWaterInPhotoLandscapes = false
        // The looper is drained so the option change takes effect before the layer is checked as
        // removed and disposed.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(container.getChildByNameOrNull("waterLayer"))
        assertTrue(first.isDisposed)

        GeneralOptions.toShowWaterInPhotoLandscapes = true
        // Bringing the water back takes longer, so the looper is pumped for up to five seconds
        // until a layer named waterLayer appears again.
        val deadline = System.currentTimeMillis() + 5000
        while (container.getChildByNameOrNull("waterLayer") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        val second = container.getChildByNameOrNull("waterLayer") as WaterLayer
        // The layer that comes back must be a new object, not the disposed one put back.
        assertTrue(second !== first)
        stopLandscapeServer(server)
    }

    /** A lake folder: a 40 x 30 photo whose manifest has water, with water in the mask's rows 20..29. */
    private fun writeLake(): File {
        val dir = folder.newFolder("lake")
        File(dir, "landscape.ywlj").writeText(
            """{"name":"Lake","width":40,"height":30,"horizonLevel":15,
               "water":{"type":"lake","horizonLevel":15,"cameraAltitudeMeters":10,"cameraFieldOfViewDegrees":60,"color":"#0d6ea6"}}"""
        )
        writePng(File(dir, "photo.jpg"), 40, 30, Color.GREEN)
        // The sky mask stays all black, and the water goes in its own water_mask.png.
        writePng(File(dir, "mask.png"), 40, 30, Color.BLACK)
        val mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        mask.eraseColor(Color.BLACK)
        // Rows 20..29 are white across all 40 columns: the water region that the rect test
        // measures.
        for (y in 20 until 30) for (x in 0 until 40) mask.setPixel(x, y, Color.WHITE)
        File(dir, "water_mask.png").outputStream().use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return dir
    }

    /**
     * Opens the landscape folder by its file id, as the main window does, with the place's local
     * time at [isoLocal]; the looper's clock is moved on, since the photo load waits 2 s.
     */
    private fun openPhotoLandscape(dir: File, isoLocal: String): Pair<OpenLandscapeTask, LandscapeHost> {
        AppHolder.initialize(RuntimeEnvironment.getApplication())
        // The view follows the water option of the app's options, which starts on
        YoModel.options = Options()
        GeneralOptions.toShowWaterInPhotoLandscapes = true
        // The id is built from the folder's absolute path, and the test expects localPath to come
        // back as that same path.
        val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(dir.absolutePath)
        val renderer = testRenderer(1000, 600)
        val stage = WeatherStage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        showMoment(context, isoLocal, null)
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(1000f, 600f)
        val task = OpenLandscapeTask(host, id)
        task.start()
        // The cap is ten seconds of wall-clock time. The looper's clock moves 100 ms per pass, so
        // the 2 s photo wait elapses in about 20 passes.
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        return Pair(task, host)
    }

    /**
     * Writes a solid-colour bitmap of the given size as full-quality PNG, whatever the file's
     * extension.
     */
    private fun writePng(file: File, width: Int, height: Int, color: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
