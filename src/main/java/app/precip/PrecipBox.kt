package app.precip

import landscape2.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * precipitation box, draws rain and snow
 */
class PrecipBox(context: LandscapeContext) : LandscapePart() {
    private val rainBox = RainBox(context)
    private val snowBox = SnowBox(context)

    init {
        name = "precipBox"
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        container.addChild(rainBox)
        container.addChild(snowBox)
        // New boxes take the current play state on attach. Detaching stops both.
        rainBox.setPlay(isPlay())
        snowBox.setPlay(isPlay())
    }

    override fun doDetach() {
        rainBox.setPlay(false)
        snowBox.setPlay(false)
    }

    override fun doLayout() {
        val w = landscape.width
        val h = landscape.height
        // A width or height of -1 means the landscape is not measured yet, so sizing waits.
        if (w == -1 || h == -1) return
        snowBox.setSize(w.toFloat(), h.toFloat())
        rainBox.setSize(w.toFloat(), h.toFloat())
    }

    override fun doPlay(play: Boolean) {
        rainBox.setPlay(isPlay())
        snowBox.setPlay(isPlay())
    }
}
