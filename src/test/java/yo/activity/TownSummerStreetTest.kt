package yo.activity

import android.content.Intent
import android.net.Uri
import elrolin.TownLandscape
import java.time.LocalDateTime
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
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Girl
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.man.WomanBody
import yo.lib.gl.town.motorbike.Motorbike
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Town picked in the organizer in June by day shows its summer street from the shipped
 * placeholder art: within fifteen minutes of scene time Vespas ride with their drivers, at times
 * with a passenger, bicycles ride, and on a warm dry hour guests sit at the café; a Harley is one
 * motorbike in ten (a motorbike comes every minute or so), so it plays on to an hour, by when a
 * Harley has ridden too, with no exception on the main or GL thread. The stub's weather is that of
 * now, not of June, so the program starts at Cairo, warm all the year, opened by a link; the café
 * is asked for guests when the hour there is dry too, as its good weather is. A woman pushing a
 * baby carriage shows her carriage hand and not her right hand, a woman or gentleman whose hand
 * hangs down shows HandDown (unless an open umbrella's hand is on its side) and not the swinging
 * hand of that side, a boy's or girl's hands swing, and only women have a carriage hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownSummerStreetTest {
    @Test
    fun theTownInJuneShowsMotorbikesBicyclesAndCafeGuests() {
        val program = ProgramStart(Intent(Intent.ACTION_VIEW, Uri.parse("http://stub.test/weather?location_id=gn:360630")))
        program.pump { program.win.glModel.location.resolvedId == "gn:360630" }
        // 10:00 in Cairo
        moveHomeClockTo { LocalDateTime.of(it.year, 6, 20, 8, 0) }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.TOWN)
        program.pump { program.win.glView.screen.landscape.let { it is TownLandscape && it.isAttached() } }
        // a motorbike by its kind and its riders ("Vespa1", "Vespa2"), a man on a bicycle, guests at the café
        val seen = HashMap<String, Int>()
        var warmAndDry = false
        program.playScene(60 * 60) { s ->
            if (s % 5 == 0) program.onGlThread {
                val street = (program.win.glView.screen.landscape as TownLandscape).getStreetLife()
                street.container.children.forEach { actor ->
                    if (actor is Motorbike) seen.putIfAbsent(actor.javaClass.simpleName + actor.children.count { it is Man }, s)
                    if (actor is Man && actor.body.currentArmature?.name == "Bike") seen.putIfAbsent("bicycle", s)
                    if (actor is Man) hands(actor)?.let { seen.putIfAbsent(it, s) }
                }
                if (street.cafe!!.findBusyCount() > 0) seen.putIfAbsent("café", s)
                warmAndDry = street.cafe!!.isGoodWeather()
            }
        }
        val within = seen.filterValues { it <= 15 * 60 }.keys
        assertTrue("$seen", within.containsAll(listOf("Vespa1", "Vespa2", "bicycle")) && (!warmAndDry || "café" in within))
        assertTrue("$seen", "Harley1" in seen || "Harley2" in seen)
        assertTrue("$seen", "carriage hand" in seen && "hand down" in seen && seen.keys.none { it.startsWith("wrong") })
        program.onGlThread { assertTrue(program.win.glView.screen.landscape.isPlay()) }
        program.stubs.stop()
    }

    /** "carriage hand" or "hand down" when a walker's hands show as they should, "wrong ..." when not. */
    private fun hands(man: Man): String? {
        val armature = man.body.currentArmature ?: return null
        fun shows(bone: String) = armature.findBoneOrNull(bone)?.isVisible
        val body = man.manBody
        val what = "${man.javaClass.simpleName} in ${armature.name}"
        val umbrellaOpen = man.isUmbrellaSelected && man.canHoldUmbrella
        return when {
            man !is Woman && shows("HandBabyCarriage") != null -> "wrong: $what has a carriage hand"
            man is Woman && body.primaryHandBehavior == WomanBody.HAND_BABY_CARRIAGE ->
                if (shows("HandBabyCarriage") == true && shows("HandRight") == false) "carriage hand" else "wrong: $what pushes with no hand"
            // an open umbrella's hand replaces the hand on its side, HandDown too
            (man is Woman || man is Gentleman) && body.primaryHandBehavior == ManBody.HAND_DOWN && shows("HandDown") != null -> {
                val down = !umbrellaOpen || body.getUmbrellaSideHandName(armature) != "HandDown"
                if (shows("HandDown") == down && shows("Hand" + body.primaryHandSide) == false) "hand down" else "wrong: $what hangs no hand down"
            }
            // a child's hands swing: both show, and no hand hangs down
            (man is Boy || man is Girl) && !umbrellaOpen ->
                if (shows("HandDown") == null && shows("HandLeft") != false && shows("HandRight") != false) "child's hands" else "wrong: $what hides a hand"
            else -> null
        }
    }
}
