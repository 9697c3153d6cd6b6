/*
 * Checks that BaseScreenActivity holds back its content until its model load finishes. The
 * activity gets an AsyncAccess over a ManualTask kept in the companion object, because Robolectric
 * constructs the activity itself and the task must exist before that. doBeforeCreate runs during
 * setup, while doCreate and doCreateFragment run only after the task is done and the main looper
 * is idled.
 */
package screen

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import core.AsyncAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.ManualTask

@RunWith(RobolectricTestRunner::class)
class BaseScreenActivityTest {
    class ScreenFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            View(inflater.context)
    }

    /**
     * CONTAINER is both the id of the content layout set in doCreate and the container passed to
     * the base class, so the fragment's view has a parent with that id.
     */
    class TestActivity : BaseScreenActivity(AsyncAccess(load), CONTAINER) {
        val log = ArrayList<String>()

        override fun doBeforeCreate(bundle: Bundle?) {
            log.add("before")
        }

        override fun doCreate(bundle: Bundle?) {
            log.add("create")
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }

        override fun doCreateFragment(bundle: Bundle?): Fragment {
            log.add("fragment")
            return ScreenFragment()
        }
    }

    @Test
    fun contentWaitsForTheModelLoad() {
        // Assigned before buildActivity, since TestActivity reads load while it is being
        // constructed.
        load = ManualTask()
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertEquals(listOf("before"), activity.log)
        assertNull(activity.currentFragment)

        load.done()
        // The rest of the creation is posted, so it runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("before", "create", "fragment"), activity.log)
        assertSame(activity.currentFragment, activity.findCurrentFragment())
    }

    companion object {
        const val CONTAINER = 0x7f0a7001
        lateinit var load: ManualTask
    }
}
