package app.landscape.hills

import app.landscape.city.CityLandscape
import app.landscape.parts.SoundController
import app.landscape.pine.PineLandscape
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The village: the distant hills, the city on the horizon and the pines in front, drawn from the
 * landscape's season book, with the meadow sounds. A finished trial falls back to it.
 */
class VillageLandscape : Landscape() {
    private var soundController: SoundController? = null

    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(20000f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)
        // Far to near, so the nearer parts draw over the farther ones.
        seasonBook.add(HillsLandscape())
        seasonBook.add(CityLandscape())
        seasonBook.add(PineLandscape())

        val soundController = SoundController(context)
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(value: Boolean) {
        soundController?.setPlay(value)
    }

    override fun doDispose() {
        soundController?.dispose()
        soundController = null
        super.doDispose()
    }
}
