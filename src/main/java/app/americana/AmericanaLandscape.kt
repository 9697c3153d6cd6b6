package app.americana

import americana.AmericanaStreetLife
import elrolin.TownLandscape
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.sound.americana.AmericanaSoundController

/**
 * The american small town: a far row with the church and the town hall, a near row of houses, a
 * shop and a cafe, two car streets between them with their street life, and the town's sounds.
 */
class AmericanaLandscape : Landscape() {
    lateinit var streetLife: AmericanaStreetLife
    lateinit var windModel: WindModel
    private lateinit var frontRow: FrontRow
    private lateinit var backRow: BackRow
    private var soundController: AmericanaSoundController? = null

    fun getFrontRow(): FrontRow = frontRow

    fun getBackRow(): BackRow = backRow

    override fun doInit() {
        // The same street view as the town's.
        val seasonBook = TownLandscape.buildStreetView(this)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.setPlay(isPlay())

        // The houses come before the street life, which reads their doors when it starts.
        val backRow = BackRow()
        this.backRow = backRow
        backRow.addTo(seasonBook)
        val frontRow = FrontRow()
        this.frontRow = frontRow
        frontRow.addTo(seasonBook)

        val streetLife = AmericanaStreetLife("streetLife")
        this.streetLife = streetLife
        seasonBook.add(streetLife)

        val sc = AmericanaSoundController(context, windModel)
        sc.setPlay(isPlay())
        sc.start()
        soundController = sc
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
