/*
 * Searches six cities in turn from the start place, then goes Back through each earlier place down
 * to the first, twelve location changes in all. Afterwards the landscape stub's list of appdata
 * requests must hold no repeated entry. The landscape's only display child, a season book, must
 * also have a sprite tree.
 */
package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * Places found by the search one after another, then Back to each place before, show the home's
 * landscape in their own seasons, each season's art asked of the landscape server once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SeasonArtPlacesTest {
    @Test
    fun twelvePlaceChangesInARowAskForEachSeasonOnce() {
        val program = ProgramStart()
        // Begins with the start place so that Back can be checked all the way down to it.
        val shown = mutableListOf(program.win.glModel.location.resolvedId)
        for ((name, id) in listOf("Paris" to "gn:2988507", "Berlin" to "gn:2950159", "Reykjavik" to "gn:3413829",
            "Cairo" to "gn:360630", "Toronto" to "gn:6167865", "Sydney" to "gn:2147714")) {
            program.openPlaceBySearch(name, id)
            // Waits until the search has closed, the place is resolved and its weather is loaded,
            // so each search starts from a settled place.
            program.pump { program.locationSearch() == null && program.win.glModel.location.resolvedId == id && program.win.glModel.momentModel.weather.have }
            assertEquals(id, program.win.glModel.location.resolvedId)
            shown.add(id)
        }
        // drop(1) skips the place on screen. For example, [start, Paris, …, Sydney] yields
        // Toronto, Cairo, …, Paris, start.
        for (id in shown.reversed().drop(1)) {
            var frames = 0
            // frames counts the pump's checks, so the wait ends on the sixth check.
            program.pump { ++frames > 5 }
            program.activity.onBackPressed()
            program.pump { program.win.glModel.location.resolvedId == id }
            assertEquals(id, program.win.glModel.location.resolvedId)
        }
        var frames = 0
        // Ten more checks pass before the request list is read.
        program.pump { ++frames > 10 }
        val asked = program.stubs.landscape.appdataRequests
        // A list that equals its own distinct form holds no repeated request.
        assertEquals(asked.distinct(), asked)
        program.onGlThread {
            val book = program.win.glView.screen.landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
            assertNotNull(book.spriteTree)
        }
        program.stubs.stop()
    }
}
