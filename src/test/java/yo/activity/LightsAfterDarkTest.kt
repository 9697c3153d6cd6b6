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
 * The planes' and the boats' lights are night lights: picked in the organizer, the Airport's
 * planes show their cabin and near wing lights at 23:00 and none at 12:00, and the Ocean's boats
 * show theirs at night and none by day; a boat that runs onto its iceberg goes down slowing to a
 * stop, its lights flickering at night.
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

    /** What a boat showed: its lights while sailing and while sinking, and its speeds over its cruising speed as it sank. */
    private class BoatSeen(val sailingLights: Set<Boolean>, val sinkingLights: Set<Boolean>, val sinkingSpeeds: List<Float>)

    /**
     * Picks the Ocean at [hour] and plays its scene until a boat runs onto its iceberg, then
     * follows that boat frame by frame as it goes down (400 frames at most); at most six things
     * are on the water meanwhile.
     */
    private fun boatSeen(program: ProgramStart, hour: Int): BoatSeen {
        moveHomeClockTo { LocalDateTime.of(it.year, 6, 20, hour, 0) }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.OCEAN)
        program.pump { program.win.glView.screen.landscape.let { it.info?.id == NativeLandscapeIds.OCEAN && it.isAttached() } }
        val sailing = HashSet<Boolean>()
        val sinking = HashSet<Boolean>()
        val speeds = ArrayList<Float>()
        // a boat's front and back halves, each with its light
        fun lights(boat: Boat) = listOf("front", "back").map {
            ((boat.content as DisplayObjectContainer).getChildByNameOrNull(it) as DisplayObjectContainer).getChildByNameOrNull("light")!!.isVisible()
        }
        var boat: Boat? = null
        fun look() = program.onGlThread {
            val life = parts(program.win.glView.screen.landscape.requiredView.landscapeDisplay).filterIsInstance<OceanLife>().single()
            assertTrue(life.items.size <= 6)
            val boats = life.items.filterIsInstance<Boat>()
            boats.filter { !it.isCapsized() }.forEach { sailing.addAll(lights(it)) }
            // from the frame after the one that struck the iceberg
            boat?.takeIf { it in life.items }?.let {
                sinking.addAll(lights(it))
                speeds.add(it.velocityX / it.velocity)
            }
            if (boat == null) boat = boats.firstOrNull { it.isCapsized() }
        }
        for (s in 1..1800) {
            program.playScene(1) { look() }
            if (boat != null) break
        }
        for (frame in 1..400) {
            var frames = 0
            program.pump { ++frames > 1 }
            look()
        }
        return BoatSeen(sailing, sinking, speeds)
    }

    /** The sinking boat's speeds, over its cruising speed: at most the sinking's start (0.115), and falling. */
    private fun assertSlowsToAStop(speeds: List<Float>) =
        assertTrue(speeds.toString(), speeds.all { it in 0f..0.115f } && speeds.last() < speeds.first())

    @Test
    fun planesAndBoatsShowTheirLightsAtNightOnly() {
        val program = ProgramStart()
        val planes = { parts: List<LandscapePart> ->
            parts.filterIsInstance<Plane>().filter { it.isAttached }
                .map { it.actor.content as DisplayObjectContainer }
        }
        val planeLights = listOf("cabinLight_mc", "closeWingLight_mc")
        // each landscape is picked anew, so the Ocean starts with an empty water
        val night = boatSeen(program, 23)
        assertEquals(setOf(true), night.sailingLights)
        // the sinking boat's lights flicker, and it slows from about a ninth of its cruising speed to a stop
        assertEquals(setOf(true, false), night.sinkingLights)
        assertSlowsToAStop(night.sinkingSpeeds)
        assertEquals(setOf(true), lightsSeen(program, NativeLandscapeIds.AIRPORT, 23, planes, planeLights))
        val day = boatSeen(program, 12)
        assertEquals(setOf(false), day.sailingLights + day.sinkingLights)
        assertSlowsToAStop(day.sinkingSpeeds)
        assertEquals(setOf(false), lightsSeen(program, NativeLandscapeIds.AIRPORT, 12, planes, planeLights))
        program.stubs.stop()
    }
}
