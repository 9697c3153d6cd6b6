package app.valley

import evtalor.EvtaLorPart
import evtalor.HorseArea
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.ValleySoundController

/**
 * The valley: the meadows and hills of the landscape's season book, with the valley's sounds
 * (birds, crickets, sheep and a far clock) following the shown weather's wind, the sheep flock
 * grazing on the meadow, and the horses that walk across it now and then.
 */
class ValleyLandscape : Landscape() {
    private val wind = WindModel()
    private var soundController: ValleySoundController? = null

    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(2000f)
        setView(view)

        wind.setContext(context)
        wind.setPlay(isPlay())

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)

        seasonBook.add(SheepPart())

        val horses = EvtaLorPart("horses")
        // One meadow strip, crossed left to right, on the near ground line (vector units).
        horses.areas = arrayListOf(HorseArea(100f, 900f, 1000f))
        seasonBook.add(horses)

        val soundController = ValleySoundController(context, wind)
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(play: Boolean) {
        wind.setPlay(play)
        soundController?.setPlay(play)
    }

    override fun doDispose() {
        soundController?.dispose()
        soundController = null
        wind.dispose()
        super.doDispose()
    }
}
