package yo.activity

import airport.Plane
import airport.PlanesPart
import android.os.Looper
import android.os.SystemClock
import evtalor.EvtaLorPart
import evtalor.WalkingHorsePart
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.moveHomeClockTo
import testutil.openOrganizer
import testutil.parts
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The art that the Station's snowman, the Airport's planes and the Valley's horses and cows load
 * from the assets (placeholders) is there: picked in the organizer, at home in December the
 * Station shows its snowman and the Airport's planes take off and land within ten minutes of scene
 * time; in June (the animals stay in in winter) a horse or a cow walks the Valley.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlanesAnimalsSnowmanTest {
    /** Picks the native landscape [id] in the organizer; the first of its parts that [find] gives, once it is attached. */
    private fun <T : LandscapePart> pick(program: ProgramStart, id: String, find: (LandscapePart) -> T?): T {
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, id)
        var part: T? = null
        program.pump {
            program.onGlThread {
                val landscape = program.win.glView.screen.landscape
                part = if (landscape.info?.id != id) null else parts(landscape.requiredView.landscapeDisplay).firstNotNullOfOrNull(find)
            }
            part?.isAttached == true
        }
        return part!!
    }

    /** Runs the program a second of scene time at a step until [done], for ten minutes at most: whether it was. */
    private fun tenMinutes(program: ProgramStart, done: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + 600_000
        var met = false
        while (!met && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            var frames = 0
            program.pump { ++frames > 1 }
            met = done()
        }
        return met
    }

    @Test
    fun theStationsSnowmanTheAirportsPlanesAndTheValleysAnimalsShow() {
        val program = ProgramStart()
        moveHomeClockTo { LocalDateTime.of(it.year, 12, 20, 12, 0) }
        val snowman = pick(program, NativeLandscapeIds.STATION) { it as? SnowmanPart }
        assertTrue(tenMinutes(program) { var shown = false; program.onGlThread { shown = snowman.container.children.any { it.name == "Snowman" } }; shown })

        // each plane sent off the runway or flying in is followed (in real time, as its script moves it) until it is gone
        val planes = pick(program, NativeLandscapeIds.AIRPORT) { it as? PlanesPart }
        val ground = 18f * planes.vectorScale
        val tracks = HashMap<Plane, MutableList<Float>>()
        fun tookOff() = tracks.values.any { it.first() == ground && it.min() < ground }
        fun landed() = tracks.values.any { it.first() < ground && it.last() == ground }
        assertTrue(tenMinutes(program) {
            var flying = false
            program.pump {
                program.onGlThread {
                    val planesOut = planes.takeOffMc.children.filterIsInstance<Plane>()
                    planesOut.forEach { tracks.getOrPut(it) { ArrayList() }.add(it.actor.getWorldY()) }
                    flying = planesOut.isNotEmpty()
                }
                !flying
            }
            tookOff() && landed()
        })

        moveHomeClockTo { LocalDateTime.of(it.year, 6, 20, 12, 0) }
        val horses = pick(program, NativeLandscapeIds.VALLEY) { it as? EvtaLorPart }
        val starts = HashMap<WalkingHorsePart, Float>()
        assertTrue(tenMinutes(program) {
            var walked = false
            program.onGlThread { walked = horses.children.filterIsInstance<WalkingHorsePart>().any { starts.getOrPut(it) { it.actor.getWorldX() } + 100f < it.actor.getWorldX() } }
            walked
        })
        program.stubs.stop()
    }
}
