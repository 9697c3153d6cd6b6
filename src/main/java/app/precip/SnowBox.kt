/*
 * Shows a snow particle sheet over the landscape while the weather's precipitation is snow. The
 * sheet is built the first time the content turns visible. After that, each gain of visibility and
 * each context change of weather or of everything reapplies wind, density and alpha. Losing
 * visibility disables the sheet.
 */
package app.precip

import app.tutorial.factory.GuideFactory
import app.weather.landscape.WeatherStage
import landscape2.ChangeFlags
import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.LandscapeDisplayObject
import yo.lib.mp.model.weather.PrecipitationStyles

/**
 * draws snow on the sky: the sheet shows while the weather's precipitation is snow, as dense and
 * opaque as its intensity's style, drifting with the wind
 */
class SnowBox(context: LandscapeContext) : LandscapeDisplayObject(context) {
    lateinit var sheet: ParticleSheet

    init {
        name = "snowBox"
    }

    override fun onContextDelta(e: DeltaEvent) {
        val delta = e.value as ChangeFlags
        if (delta.allChanged || delta.weatherChanged) updateSnow()
    }

    private fun updateSnow() {
        val precipitation = getLandscapeContext().momentModel.weather.sky.precipitation
        val isSnow = precipitation.have() && "snow" == precipitation.mode
        sheet.setVisible(isSnow)
        if (!isSnow) return
        val windSpeed = getLandscapeContext().getWindSpeed()
        // A NaN wind speed counts as still air.
        sheet.wind = if (windSpeed.isNaN()) 0f else windSpeed
        sheet.setDensity(precipitation.resolveDensity())
        // An intensity with no snow style falls back to the regular style.
        val style = PrecipitationStyles.SNOW[precipitation.intensity] ?: PrecipitationStyles.SNOW.getValue("regular")
        sheet.setAlpha(style.alpha)
    }

    override fun doContentPlay(play: Boolean) {
        // Before the sheet exists, the play state is not lost: the sheet takes isContentPlay when
        // it is built.
        if (::sheet.isInitialized) sheet.isPlay = play
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            if (::sheet.isInitialized) sheet.setEnabled(false)
            return
        }
        if (!::sheet.isInitialized) {
            sheet = GuideFactory.createCursorGuide(WeatherStage.getInstance().textures.snowTextureTask.requireContainer())
            addChild(sheet)
            // Hidden at first; updateSnow below shows it only while it snows.
            sheet.setVisible(false)
            sheet.isPlay = isContentPlay()
        }
        updateSnow()
        sheet.setEnabled(true)
    }

    override fun doLayout() {
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2
        sheet.y = height / 2
    }

    override fun doDispose() {
        if (::sheet.isInitialized && !sheet.isDisposed()) sheet.dispose()
        super.doDispose()
    }
}
