package evtalor

import android.os.Looper
import app.scene.registry.ValleyFactory
import app.valley.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ValleyHorsesTest {
    @Test
    fun theValleyOpensWithItsHorsesPart() {
        val server = startLandscapeServer()
        val (task, host) = openLandscape("com.yowindow.valley", ValleyFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as ValleyLandscape
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val horses = book.children.filterIsInstance<EvtaLorPart>().single()
        // The sheep graze behind the horses (ValleySheepTest).
        assertTrue(book.children.indexOfFirst { it is app.valley.SheepPart } in 0 until book.children.indexOf(horses))
        assertTrue(horses.isPreloaded)
        assertEquals(1, horses.areas.size)
        // With the horse and cow placeholder art, playing the valley goes on; what walks out is a horse
        // or a cow (PlanesAnimalsSnowmanTest sees one walk).
        landscape.setPlay(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(horses.children.all { it is WalkingHorsePart })
        stopLandscapeServer(server)
    }
}
