/*
 * Opens the weather details through the app model's callback and inspects the folder on the GL
 * thread. It checks for a pressure row, the station name as the last text and a visible
 * pressure-trend arrow. The wait for the folder to open fully runs through program.pump, between
 * the two GL blocks.
 */
package yo.activity

import app.landscape.widget.ArrowWidget
import app.menu.TextField
import app.screen.InspectorFolderController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.descendants
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WeatherDetailsTest {
    @Test
    fun theWeatherBarOpensTheDetailsOfTheShownMomentWithPressureTrendAndProvider() {
        val program = ProgramStart()
        // Declared lateinit because it is assigned inside the first GL block and read by the pump
        // condition and the next block.
        lateinit var inspector: InspectorFolderController
        program.onGlThread {
            inspector = program.win.glView.screen.inspectorFolderController
            // what a tap on the weather bar does
            program.win.appModel.onOpenWeather.invoke()
        }
        // Waits for progress to reach 1f, so the rows are read in their final, fully opened state.
        program.pump { inspector.getFolder().isOpen() && inspector.getProgress() == 1f }
        program.onGlThread {
            val nodes = descendants(inspector.getFolderView())
            val texts = nodes.filterIsInstance<TextField>().map { it.getText() }
            // texts is passed as the message, so a failure lists every text found.
            assertTrue(texts.toString(), texts.any { it.matches(Regex("Pressure \\d.*")) })
            // the provider row names the place's weather station
            val station = program.win.glModel.momentModel.location.resolveCityInfo()!!.stationInfo!!
            assertEquals(station.name, texts.last())
            // single() requires exactly one node named pressure, holding exactly one arrow.
            val arrow = nodes.single { it.name == "pressure" }.let(::descendants).filterIsInstance<ArrowWidget>().single()
            assertTrue(arrow.isVisible())
        }
        program.stubs.stop()
    }
}
