package yo.activity

import app.screen.AppPhoneScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainActivityStartTest {
    @Test
    fun launcherShowsTheHomeLandscapeAndItsWeather() {
        val program = ProgramStart()
        val home = YoModel.locationManager.selectedId
        assertEquals(home, program.win.glModel.location.getId())
        val screen = program.win.glView.screen as AppPhoneScreen
        program.onGlThread {
            assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId(home), screen.landscape.getLandscapeInfo()?.id)
            assertTrue(screen.forecastPanelController.getPanel().windText.getText().isNotEmpty())
        }
        program.stubs.stop()
    }
}
