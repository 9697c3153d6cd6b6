package k2scratch

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.startStubServers
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.view.LocationSearchView

@RunWith(RobolectricTestRunner::class)
class K2ScratchTest {
    @Test
    fun pick() {
        val stubs = startStubServers()
        try {
            val controller = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
            val activity = controller.get()
            val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as LocationSearchFragment
            val view = fragment.requireView().findViewById<LocationSearchView>(yo.app.R.id.search_view)
            view.setText("lond")
            val list = view.findViewById<RecyclerView>(yo.app.R.id.suggestion_list)
            val deadline = System.currentTimeMillis() + 10000
            while ((list.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1000, 2000)
            println("K2 items=" + list.adapter?.itemCount + " children=" + list.childCount)
            list.getChildAt(0).performClick()
            val d2 = System.currentTimeMillis() + 10000
            while (!activity.isFinishing && System.currentTimeMillis() < d2) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
            }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            println("K2 result=" + shadowOf(activity).resultIntent.getStringExtra("locationId"))
        } finally {
            stubs.stop()
        }
    }
}
