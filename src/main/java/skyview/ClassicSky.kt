package skyview

import app.weather.landscape.WeatherStage
import landscape2.LandscapeContext
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.core.LandscapeReflection

/**
 * The sky a landscape view builds for itself: gradient, sun and moon, stars and weather layers.
 */
open class ClassicSky(context: LandscapeContext) : Sky(context) {
    /**
     * The sky atlas (sun, moon, crown) that the stage's texture repo loads; throws before it is loaded.
     */
    fun getAtlas(): TextureAtlas = checkNotNull(WeatherStage.getInstance().textures.skyAtlasTask.spriteTree)

    /**
     * The sky as one entry of a landscape's reflection, drawn with no offset.
     */
    class SkyReflection(sky: Sky) : LandscapeReflection.Reflection(sky)
}
