package yo.activity

import android.content.Intent
import app.bridge.BuildFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.tv.TvFragment
import yo.tv.TvMainFragment

/**
 * Started from the TV launcher on a television (the UI mode Android gives a TV), the program runs
 * as a TV: the main screen is the TV one, holding the window with its location's landscape and weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvStartTest {
    @Test
    fun aTelevisionShowsTheTvMainScreen() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val entry = RuntimeEnvironment.getApplication().packageManager.resolveActivity(launch, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, entry.name)
        val program = ProgramStart(launch)

        assertTrue(BuildFlags.isTv)
        assertTrue(program.tvFragment!!.parentFragment is TvMainFragment)
        assertTrue(program.win.glModel.momentModel.weather.have)
        program.onGlThread {
            assertEquals(program.win.glModel.location.resolveCityInfo().landscapeId, program.win.glView.screen.landscape.getLandscapeInfo()!!.id)
        }

        // A TV screen closed before it is ready lets its window go.
        val early = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val tv = early.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<TvFragment>().single()
        val window = tv.app
        early.pause().stop().destroy()
        assertTrue(!window.ready && window.isDisposed())
        program.stubs.stop()
    }
}
