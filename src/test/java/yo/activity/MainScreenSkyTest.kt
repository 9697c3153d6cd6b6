package yo.activity

import app.landscape.sky.NightSky
import app.landscape.sky.StarBase
import app.precip.RainBox
import app.precip.SnowBox
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.sun.MoonBox
import skyview.ClassicSky
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication

/**
 * The main screen's sky from the program's start, whose window loads the stage's textures: stars
 * and the moon at night, clouds under a cloudy sky, and the rain or snow of the hour falling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainScreenSkyTest {
    @Test
    fun theSkyShowsStarsAtNightCloudsUnderCloudsAndTheHoursRainOrSnow() {
        val program = ProgramStart()
        fun sees(what: (ClassicSky) -> Boolean) {
            fun seen(): Boolean { var seen = false; program.onGlThread { seen = what(program.sky) }; return seen }
            program.pump { seen() }
            assertTrue(seen())
        }
        fun DisplayObjectContainer.all(): List<DisplayObject> =
            children.flatMap { listOf(it) + ((it as? DisplayObjectContainer)?.all() ?: emptyList()) }
        val zone = program.win.glModel.momentModel.moment.getTimeZone()

        program.showForecastHour { TimeUtils.getHours(TimeUtils.gmtToLocal(it.start, zone)) in 0..2 }
        sees { sky -> sky.getLayers().any { it is MoonBox } &&
            sky.getLayers().filterIsInstance<NightSky>().single().children.filterIsInstance<StarBase>().single().isVisible }
        program.showForecastHour { it.weather.sky.clouds.value in listOf("partlyCloudy", "mostlyCloudy") }
        sees { program.clouds.getClouds().isNotEmpty() }
        val snow = program.showForecastHour { it.weather.sky.precipitation.have() }.weather.sky.precipitation.mode == "snow"
        sees { sky ->
            val all = sky.requireStage().all()
            if (snow) all.filterIsInstance<SnowBox>().single().sheet.isVisible() else all.filterIsInstance<RainBox>().single().sheet.isVisible()
        }
        program.stubs.stop()
    }
}
