package testutil

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.server.YoServer
import yo.location.ui.mp.search.LocationSearchFragment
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

/** The row at [position] of the location [search]'s suggestion list, laid out on a 1080 x 1920 screen. */
fun suggestionRow(search: LocationSearchFragment, position: Int = 0): RecyclerView.ViewHolder {
    val list = search.requireView().findViewById<RecyclerView>(R.id.suggestion_list)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(position)!!
}

/** The TV location search as the app opens it: the location server to ask, the language. */
fun startTvSearch(): TvSearchActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), TvSearchActivity::class.java)
        .putExtra("extraLocationServerUrl", YoServer.getLocationServerUrl())
        .putExtra("extraLanguage", "en")
    return Robolectric.buildActivity(TvSearchActivity::class.java, intent).setup().get()
}
