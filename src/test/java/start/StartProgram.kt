package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import testutil.installManifestProviders
import testutil.startStubServers
import testutil.GlHostStandIn

/**
 * The program's start command (see README), not a test: Robolectric hosts the program, which
 * starts its Application (as start/robolectric.properties names it), and then the launcher activity, or the intent given
 * as -Dstart.intent (an intent URI, e.g.
 * "#Intent;component=yo.app/yo.host.ui.alarm.AlarmListActivity;end").
 * The stub servers are up and the app's server setting points at them. The main looper runs
 * for -Dstart.seconds (default 10), the app's log is printed, and a screenshot of the window is
 * saved as target/start-screenshot.png. The GL surface is played by [GlHostStandIn].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        installManifestProviders()
        val stubs = startStubServers()
        val context = RuntimeEnvironment.getApplication()
        val given = System.getProperty("start.intent")
        val intent = if (given.isNullOrEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("the manifest names no launcher activity yet: give -Dstart.intent")
        } else {
            Intent.parseUri(given, if (given.startsWith("intent:")) Intent.URI_INTENT_SCHEME else 0)
        }
        val component = intent.component ?: context.packageManager.resolveActivity(intent, 0)!!
            .activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<Activity>
        Log.i("Start", "starting ${component.className} with $intent")
        val controller = Robolectric.buildActivity(activityClass, intent.setComponent(component)).setup()
        val seconds = (System.getProperty("start.seconds") ?: "10").toInt()
        val looper = shadowOf(Looper.getMainLooper())
        val root = controller.get().window.decorView
        val surfaces = ArrayList<GlHostStandIn>()
        repeat(seconds * 10) {
            for (view in GlHostStandIn.find(root)) {
                if (surfaces.none { it.view === view }) surfaces.add(GlHostStandIn(view).also { it.create(root.width, root.height) })
            }
            surfaces.forEach { it.frame() }
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screenshot.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i("Start", "screenshot: ${file.absolutePath}")
        controller.pause().stop().destroy()
        stubs.stop()
    }
}
