package yo.activity

import android.os.Looper
import android.service.wallpaper.WallpaperService
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.weather.inspector.ColorFrameControl
import notification.WallpaperOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.GlHostStandIn
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.wallpaper.Wallpaper

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LiveWallpaperTest {
    @Test
    fun wallpaperShowsTheHomeLandscapeWithItsWeatherAndFollowsItsSettings() {
        val program = ProgramStart()
        val manager = YoModel.locationManager
        // Home as the user fixed it in the location search: the wallpaper needs no position fix.
        val home = manager.resolveHomeId()
        manager.fixedHomeId = home

        val service = Robolectric.setupService(Wallpaper::class.java)
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attachAsHomeScreenWallpaper(engine)
        engine.onCreate(engine.surfaceHolder)
        val surface = GlHostStandIn(engine.glSurfaceView).also { it.create(1080, 1920) }
        engine.onVisibilityChanged(true)

        val deadline = System.currentTimeMillis() + 20000
        // Until the wallpaper's screen shows the loaded landscape.
        while (!engine.isShown && System.currentTimeMillis() < deadline) {
            surface.frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(engine.preloadTask.isSuccess)

        val done = CountDownLatch(1)
        var error: Throwable? = null
        engine.glThread.post {
            try {
                val host = engine.view.screen.landscapeController.host
                assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId(home), host.landscape.getLandscapeInfo()?.id)
                assertEquals(home, engine.glModel.location.resolvedId)
                assertTrue(engine.glModel.momentModel.weather.have)
            } catch (e: Throwable) {
                error = e
            }
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        error?.let { throw it }

        // a change of its settings reaches the wallpaper: the weather card shows
        fun cardShown(): Boolean {
            var shown = false
            val asked = CountDownLatch(1)
            engine.glThread.post {
                fun find(node: DisplayObject): Boolean = (node is ColorFrameControl && node.isVisible()) ||
                    (node is DisplayObjectContainer && node.children.any(::find))
                shown = find(engine.view.screen)
                asked.countDown()
            }
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            return shown
        }
        assertFalse(cardShown())
        WallpaperOptions.inspector.isVisible = true
        YoModel.options.apply()
        val shownBy = System.currentTimeMillis() + 15000
        while (!cardShown() && System.currentTimeMillis() < shownBy) {
            surface.frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(cardShown())
        program.stubs.stop()
    }

    /**
     * The system attaches each engine to its wallpaper window before it is created; Robolectric has
     * no wallpaper window, so the engine gets the link that tells it is the home screen's
     * wallpaper (not a preview), made without a window.
     */
    private fun attachAsHomeScreenWallpaper(engine: WallpaperService.Engine) {
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val wrapper = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, wrapperClass)
        WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine").apply { isAccessible = true }.set(engine, wrapper)
    }
}
