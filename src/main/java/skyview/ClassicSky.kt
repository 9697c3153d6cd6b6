package skyview

import app.weather.landscape.WeatherStage
import landscape2.LandscapeContext
import rs.lib.mp.pixi.TextureAtlas

/**
 * The sky a landscape view builds for itself: gradient, sun and moon, stars and weather layers.
 */
open class ClassicSky(context: LandscapeContext) : Sky(context) {
    /**
     * The sky atlas (sun, moon, crown) that the stage's texture repo loads; throws before it is loaded.
     */
    fun getAtlas(): TextureAtlas = checkNotNull(WeatherStage.getInstance().textures.skyAtlasTask.spriteTree)
}
