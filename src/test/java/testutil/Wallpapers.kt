package testutil

import android.os.Looper
import android.service.wallpaper.WallpaperService
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.wallpaper.Wallpaper

/**
 * The app's live wallpaper as the system starts it on the home screen: the service's engine is
 * created on a 1080x1920 surface and shown, and [engine] is its engine once its screen shows the
 * loaded landscape.
 */
class HomeScreenWallpaper {
    val engine: Wallpaper.WallpaperEngine
    val surface: GlHostStandIn

    init {
        val service = Robolectric.setupService(Wallpaper::class.java)
        engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attachAsHomeScreenWallpaper(engine)
        engine.onCreate(engine.surfaceHolder)
        surface = GlHostStandIn(engine.glSurfaceView).also { it.create(1080, 1920) }
        engine.onVisibilityChanged(true)
        pumpUntil { engine.isShown }
        assertTrue(engine.isShown)
    }

    /** Draws frames and runs the main looper until [done] or 20 s. */
    fun pumpUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < deadline) {
            surface.frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Runs [block] on the wallpaper's GL thread and returns its result (its error is thrown). */
    fun <T> onGl(block: () -> T): T {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        engine.glThread.post {
            result = runCatching(block)
            done.countDown()
        }
        // the main looper runs meanwhile: the GL thread may wait on it
        val deadline = System.currentTimeMillis() + 10000
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // a GL thread that never answers leaves the threads' stacks in the report
        if (done.count != 0L) printThreadStacks()
        assertTrue(done.count == 0L)
        return result!!.getOrThrow()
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
