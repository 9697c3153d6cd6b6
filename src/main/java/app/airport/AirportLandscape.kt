package app.airport

import airport.AirportPart
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The airport: the runway with its taxiing, landing and departing planes and the beacon cars on
 * the ground line, drawn from the landscape's season book.
 */
class AirportLandscape : Landscape() {
    lateinit var airport: AirportPart
        private set

    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(2000f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)
        airport = AirportPart()
        seasonBook.add(airport)
    }
}
