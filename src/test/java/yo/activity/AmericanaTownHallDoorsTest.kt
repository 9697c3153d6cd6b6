package yo.activity

import app.americana.AmericanaLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.moveHomeClockTo
import testutil.openOrganizer
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Americana's town hall doors, whose enter points lie nearer than the back street that leads to
 * them: a walker sent to one goes in through it, one whose route begins at one comes out and walks
 * on; both are disposed at their route's end and the doors close and are free again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmericanaTownHallDoorsTest {
    @Test
    fun walkersGoInAndComeOutThroughTheTownHallsDoors() {
        val program = ProgramStart()
        moveHomeClockTo { it.withHour(10) }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.AMERICANA)
        program.pump { (program.win.glView.screen.landscape as? AmericanaLandscape)?.streetLife?.getLocation("townHall.door2") != null }
        val life = (program.win.glView.screen.landscape as AmericanaLandscape).streetLife
        val hall = listOf("townHall.door1", "townHall.door2").map { life.getLocation(it) as StreetDoorLocation }
        lateinit var goingIn: Man
        lateinit var comingOut: Man
        program.onGlThread {
            val men = life.menController
            goingIn = men.createRandomMan()
            goingIn.runScript(ManRouteScript(goingIn, men.randomiseRoute(men.randomiseStreetLocation(hall[1].road as Street), hall[1])))
            comingOut = men.createRandomMan()
            // spawn's route from a door, to a street's end (spawn's random end may be the other hall door)
            comingOut.runScript(ManRouteScript(comingOut, men.randomiseRoute(hall[0], men.randomiseStreetEntrance(hall[0].road as Street))))
        }
        // where each walker is, each time it changes: on the street, in a door, or disposed (a
        // walker coming out stands on the street within the first second)
        val paths = listOf(goingIn, comingOut).associateWith { ArrayList<String>() }
        var s = 0
        while (++s < 300 && !(goingIn.isDisposed && comingOut.isDisposed)) program.playScene(1) {
            program.onGlThread {
                for ((man, path) in paths) {
                    val at = if (man.isDisposed) "disposed" else if (life.isChild(man)) "street"
                        else life.entranceLocations.find { (it as StreetDoorLocation).door.currentMc === man.parent }?.id ?: "lost"
                    if (path.lastOrNull() != at) path += at
                }
            }
        }
        assertEquals(listOf("street", "townHall.door2", "disposed"), paths[goingIn])
        val out = paths.getValue(comingOut)
        assertTrue("$out", out.first() == "street" && "townHall.door1" !in out && out.last() == "disposed")
        program.onGlThread { assertTrue(hall.none { it.isBusy() || it.door.isOpened }) }
        program.stubs.stop()
    }
}
