package yo.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.presenter.MapFactory
import app.services.Services
import core.RemoteConfigSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.map.StubGeoMap
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.radar.fragment.RadarFragment
import yo.radar.view.RadarTimeControlBar

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RadarTest {
    @Test
    fun radarOpensFromTheMenuLoadsItsFramesAndTilesPlaysAndSeeks() {
        val program = ProgramStart()
        // the device's map is the stand-in; the radar server is the stub, named by the app's map server setting
        Services.mapFactory = MapFactory { StubGeoMap(it) }
        DebugOptions.mapServerName = "map"
        (YoModel.remoteConfig.service as RemoteConfigSource.Default).put("rallelix_radar_enabled", "true")
        program.tapMenuItem(12)

        val radar = { program.fragment.childFragmentManager.findFragmentByTag("radar") as RadarFragment? }
        val view = { id: Int -> radar()!!.requireView().findViewById<View>(id) }
        val timeLine = { (view(R.id.control_bar) as RadarTimeControlBar).timeLineSeekBar }
        val seekBar = { timeLine().seekBarWithLabel.seekBar }
        val tiles = { program.stubs.radar.tileCount }
        program.pump { radar()?.view != null && seekBar().max > 1 && tiles() > 0 && timeLine().evlaRexBar.childCount > 0 }
        assertTrue(seekBar().max > 1)
        assertTrue(tiles() > 0)
        // the nowcast strip holds the location's weather cells, under the legend
        assertTrue(timeLine().evlaRexBar.childCount > 0)
        assertEquals("Rain", view(R.id.control_bar_legend).findViewById<View>(R.id.section_1).findViewById<TextView>(R.id.title).text)

        // play steps through the frames, showing each one's time, and asks for their tiles
        val badge = { view(R.id.portrait_time_badge) as TextView }
        val served = tiles()
        view(R.id.top_button).performClick()
        program.pump { badge().visibility == View.VISIBLE }
        val first = badge().text.toString()
        program.pump { badge().text.toString() != first && tiles() > served }
        assertNotEquals(first, badge().text.toString())
        assertTrue(tiles() > served)

        // pausing, then dragging the time line to its start shows the first frame's time
        view(R.id.top_button).performClick()
        val paused = badge().text.toString()
        val time = SystemClock.uptimeMillis()
        val y = seekBar().height / 2f
        seekBar().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, seekBar().width / 2f, y, 0))
        seekBar().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 0f, y, 0))
        assertEquals(0, seekBar().progress)
        assertNotEquals(paused, badge().text.toString())

        // the zoom button shows; zooming in from the radar's zoom 6 asks the server for the tiles of zoom 7
        val zoomIn = view(R.id.zoom_in)
        assertTrue(zoomIn.isShown)
        assertEquals(0, program.stubs.radar.getTileCount(7))
        zoomIn.performClick()
        program.pump { program.stubs.radar.getTileCount(7) > 0 }
        assertTrue(program.stubs.radar.getTileCount(7) > 0)
        program.stubs.stop()
    }
}
