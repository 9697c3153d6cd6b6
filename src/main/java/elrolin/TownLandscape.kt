package elrolin

import app.town.street.TownStreetLife
import projection.Projector
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The town: a main street of houses, shops and cafes with its street life, trees and the
 * decorations of the season and the notable dates.
 */
class TownLandscape : Landscape() {
    private lateinit var streetLife: TownStreetLife
    private lateinit var townParts: TownParts

    fun getStreetLife(): TownStreetLife = streetLife

    fun parts(): TownParts = townParts

    override fun doInit() {
        val view = LandscapeView(this)
        view.setFitLandWidthFactor(1f)
        view.setMinDistance(1f)
        view.setMaxDistance(1000f)
        setView(view)

        val projector = Projector()
        projector.setPoints(1240f, 842f, 1250f, 830f)
        projector.scale = 7.2352943f * view.vectorScale
        projector.setDistance(810f)
        projector.setEnabled(false)
        view.projector = projector

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)

        seasonBook.add(TreeLandscape())

        // The houses come before the street life, which reads their doors when it starts.
        val parts = TownParts()
        townParts = parts
        parts.addTo(seasonBook)
        seasonBook.add(HouseLightItem("houseLights", parts.cafe1))

        val streetLife = TownStreetLife("streetLife")
        this.streetLife = streetLife
        seasonBook.add(streetLife)

        seasonBook.add(GarlandGroup())
        seasonBook.add(LampsItem("lamps"))
        seasonBook.add(PosterItem("poster"))
        seasonBook.add(SweeperItem("sweeper"))
        seasonBook.add(AngelItem("angel"))
        seasonBook.add(EggHuntItem())
    }
}
