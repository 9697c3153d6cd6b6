package testutil

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.server.YoServer
import yo.tv.TvSearchActivity

/** Runs the main looper until [done], for 10 s at most. */
fun pumpMainLooper(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** The shown text view that reads [text], under [view]. */
fun findText(view: View, text: String): TextView? {
    if (view is TextView && view.text.toString() == text) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
    }
    return null
}

/** The TV location search as the app opens it: the location server to ask, the language. */
fun startTvSearch(): TvSearchActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), TvSearchActivity::class.java)
        .putExtra("extraLocationServerUrl", YoServer.getLocationServerUrl())
        .putExtra("extraLanguage", "en")
    return Robolectric.buildActivity(TvSearchActivity::class.java, intent).setup().get()
}
