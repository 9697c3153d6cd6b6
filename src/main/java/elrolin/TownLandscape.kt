package elrolin

import app.town.street.TownStreetLife
import projection.Projector
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.town.TownSoundController

/**
 * The town: a main street of houses, shops and cafes with its street life, trees and the
 * decorations of the season and the notable dates.
 */
class TownLandscape : Landscape() {
    private lateinit var streetLife: TownStreetLife
    private lateinit var townParts: TownParts
    lateinit var windModel: WindModel
    private var soundController: TownSoundController? = null

    fun getStreetLife(): TownStreetLife = streetLife

    fun parts(): TownParts = townParts

    override fun doInit() {
        val seasonBook = buildStreetView(this)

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

        // The town's ambience and wind, played while the landscape plays.
        windModel = WindModel()
        windModel.setContext(context)
        windModel.setPlay(isPlay())
        val sc = TownSoundController(context, windModel)
        sc.setPlay(isPlay())
        sc.start()
        soundController = sc
    }

    companion object {
        /**
         * Gives [landscape] the view of a town street (its size and perspective) and returns the
         * season book in it, which the caller fills with the parts.
         */
        fun buildStreetView(landscape: Landscape): SpriteTreeSeasonBook {
            val view = LandscapeView(landscape)
            view.setFitLandWidthFactor(1f)
            view.setMinDistance(1f)
            view.setMaxDistance(1000f)
            landscape.setView(view)

            val projector = Projector()
            projector.setPoints(1240f, 842f, 1250f, 830f)
            projector.scale = 7.2352943f * view.vectorScale
            projector.setDistance(810f)
            projector.setEnabled(false)
            view.projector = projector

            val seasonBook = SpriteTreeSeasonBook("seasonBook")
            seasonBook.useAppdataLandscape(landscape, 0)
            view.landscapeDisplay.add(seasonBook)
            return seasonBook
        }
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.setPlay(isPlay)
        soundController?.setPlay(isPlay)
    }

    override fun doDispose() {
        windModel.dispose()
        soundController?.let {
            it.dispose()
            soundController = null
        }
        super.doDispose()
    }
}
