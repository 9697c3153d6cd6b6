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
        // The boxes show their content while the part is attached.
        rainBox.setContentVisible(false)
        snowBox.setContentVisible(false)
        // They only draw: taps pass through them to the sky and the land.
        rainBox.setInteractive(false)
        snowBox.setInteractive(false)
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        rainBox.setContentVisible(true)
        snowBox.setContentVisible(true)
        container.addChild(rainBox)
        container.addChild(snowBox)
        // New boxes take the current play state on attach. Detaching stops both.
        rainBox.setContentPlay(isPlay())
        snowBox.setContentPlay(isPlay())
    }

    override fun doDetach() {
        rainBox.setContentPlay(false)
        snowBox.setContentPlay(false)
        rainBox.setContentVisible(false)
        snowBox.setContentVisible(false)
    }

    override fun doLayout() {
        val w = landscape.getViewWidth()
        val h = landscape.getViewHeight()
        // A width or height of -1 means the landscape is not measured yet, so sizing waits.
        if (w == -1 || h == -1) return
        snowBox.setSize(w.toFloat(), h.toFloat())
        rainBox.setSize(w.toFloat(), h.toFloat())
    }

    override fun doPlay(play: Boolean) {
        rainBox.setContentPlay(isPlay())
        snowBox.setContentPlay(isPlay())
    }
}
