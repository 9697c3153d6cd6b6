/*
 * Builds an OverflowMenuAdapter over one item and a separator and checks the first row's views.
 * The value given to title shows in the emoji view, the constructor's string shows in the title
 * view, and the icon view is hidden. The separator row reports view type 1.
 */
package app.debug

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class OverflowMenuAdapterTest {
    @Test
    fun rowShowsItsEmojiInsteadOfAnIcon() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = ListItem(11, -1, "Snow")
        item.title = "*"
        val adapter = OverflowMenuAdapter(activity, listOf(item, ListItem.createSeparator()))

        val row = adapter.getView(0, null, FrameLayout(activity))

        assertEquals("Snow", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("*", row.findViewById<TextView>(R.id.emoji).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.icon).visibility)
        assertEquals(1, adapter.getItemViewType(1))
    }
}
