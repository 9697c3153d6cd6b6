package skyview

import app.landscape.rainbow.SkyRainbow
import app.landscape.sky.NightSky
import app.weather.landscape.WeatherStage
import clouds.CloudSky
import clouds.OvercastLayer
import lightning.LighteningBox
import landscape2.LandscapeContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import sky.SkyModelDelta
import sky.plane.PlaneBox
import sky.sun.MoonBox
import sky.sun.SunBox
import yo.lib.mp.gl.landscape.core.LandscapeReflection

/**
 * The sky a landscape view builds for itself: gradient, sun and moon, stars, clouds, lightning and
 * weather layers.
 * The layers are drawn in sky units: the sky takes its model's scale and sizes them to the
 * model's width and height. The lightning loads its own atlas at the first bolt. The stars, the
 * rainbow and the overcast sheet join once their textures are loaded,
 * the planes, the sun, the moon and the clouds
 * once the sky atlas is.
 */
open class ClassicSky(context: LandscapeContext) : Sky(context) {
    private val layers = ArrayList<SkyLayer>()
    private val modelListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as rs.lib.mp.event.DeltaEvent).value as SkyModelDelta
            if (delta.scaleChanged) layout()
        }
    }

    init {
        val textures = WeatherStage.getInstance().textures.also { it.repoTask }
        if (textures.starTextureTask.container != null) addLayer(NightSky(this))
        if (textures.rainbowTextureTask.container != null) addLayer(SkyRainbow(this))
        addLayer(LighteningBox(this))
        if (textures.skyAtlasTask.spriteTree != null) {
            addLayer(SunBox(this))
            addLayer(MoonBox(this))
            // The clouds take no taps: they reach the sun and the moon behind them.
            addLayer(CloudSky(this, getAtlas()).apply { isInteractive = false })
            addLayer(PlaneBox(this))
        }
        textures.overcastTextureTask.container?.let { addLayer(OvercastLayer(this, it)) }
        getModel().eventDispatcher.add2(modelListener)
    }

    private fun addLayer(layer: SkyLayer) {
        // Layers show their content while the sky is on the stage.
        layer.setContentVisible(false)
        layers.add(layer)
        addChild(layer)
    }

    fun getLayers(): List<SkyLayer> = layers

    /**
     * The sky atlas (sun, moon, crown) that the stage's texture repo loads; throws before it is loaded.
     */
    fun getAtlas(): TextureAtlas = checkNotNull(WeatherStage.getInstance().textures.skyAtlasTask.spriteTree)

    fun setPlay(play: Boolean) {
        for (layer in layers) layer.setContentPlay(play)
    }

    private fun layout() {
        val model = getModel()
        setScale(model.getScale())
        for (layer in layers) layer.setSize(model.getWidth(), model.getHeight())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        layout()
        for (layer in layers) layer.setContentVisible(true)
    }

    override fun doStageRemoved() {
        for (layer in layers) layer.setContentVisible(false)
        super.doStageRemoved()
    }

    /**
     * The sky as one entry of a landscape's reflection, drawn with no offset.
     */
    class SkyReflection(sky: Sky) : LandscapeReflection.Reflection(sky)
}
