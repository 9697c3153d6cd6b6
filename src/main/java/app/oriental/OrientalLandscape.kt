package app.oriental

import app.house.House
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The oriental house with its lanterns, which swing in the wind of the shown weather.
 */
class OrientalLandscape : Landscape() {
    private val wind = WindModel()

    /**
     * The wind the lanterns follow; it reads the context from doInit on.
     */
    fun getWind(): WindModel = wind

    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(1000f)
        setView(view)

        wind.setContext(context)
        wind.setPlay(isPlay())

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)
        seasonBook.add(House())
    }

    override fun doPlayChange(value: Boolean) {
        wind.setPlay(value)
    }

    override fun doDispose() {
        wind.dispose()
        super.doDispose()
    }
}
