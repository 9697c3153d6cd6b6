package yo.activity

import airport.Plane
import app.ocean.OceanLife
import java.time.LocalDateTime
import ocean.sinking.Boat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.ProgramStart
import testutil.moveHomeClockTo
import testutil.openOrganizer
import testutil.parts
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The planes' and the sinking boats' lights are night lights: picked in the organizer, the
 * Airport's planes show their cabin and near wing lights at 23:00 and none at 12:00, and the
 * Ocean's boats show theirs at night and none by day.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LightsAfterDarkTest {
    /**
     * Picks the native landscape [id] at [hour] and plays five minutes of scene time: whether the
     * lights of the things that [things] gives of its parts were seen shown, and seen hidden.
     */
    private fun lightsSeen(program: ProgramStart, id: String, hour: Int, things: (List<LandscapePart>) -> List<DisplayObjectContainer>,
                           lights: List<String>): Set<Boolean> {
        moveHomeClockTo { LocalDateTime.of(it.year, 6, 20, hour, 0) }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, id)
        program.pump { program.win.glView.screen.landscape.let { it.info?.id == id && it.isAttached() } }
        val seen = HashSet<Boolean>()
        program.playScene(300) {
            program.onGlThread {
                val landscape = program.win.glView.screen.landscape
                things(parts(landscape.requiredView.landscapeDisplay)).forEach { thing ->
                    lights.forEach { seen.add(thing.getChildByNameOrNull(it)!!.isVisible()) }
                }
            }
        }
        return seen
    }

    @Test
    fun planesAndBoatsShowTheirLightsAtNightOnly() {
        val program = ProgramStart()
        val planes = { parts: List<LandscapePart> ->
            parts.filterIsInstance<Plane>().filter { it.isAttached }
                .map { it.actor.content as DisplayObjectContainer }
        }
        val planeLights = listOf("cabinLight_mc", "closeWingLight_mc")
        // a boat's front and back halves, each with its light; a landscape picked anew starts with an empty ocean
        val boats = { parts: List<LandscapePart> ->
            parts.filterIsInstance<OceanLife>().flatMap { it.items }.filterIsInstance<Boat>()
                .flatMap { listOf("front", "back").map { half -> (it.content as DisplayObjectContainer).getChildByNameOrNull(half) as DisplayObjectContainer } }
        }
        assertTrue(true in lightsSeen(program, NativeLandscapeIds.OCEAN, 23, boats, listOf("light")))
        assertEquals(setOf(true), lightsSeen(program, NativeLandscapeIds.AIRPORT, 23, planes, planeLights))
        assertEquals(setOf(false), lightsSeen(program, NativeLandscapeIds.OCEAN, 12, boats, listOf("light")))
        assertEquals(setOf(false), lightsSeen(program, NativeLandscapeIds.AIRPORT, 12, planes, planeLights))
        program.stubs.stop()
    }
}
