/*
 * Builds landscape drawables from a texture: each method wraps the texture in one concrete sheet
 * or drawable and returns it as a base type, so callers depend only on that type.
 */
package app.tutorial.factory

import app.landscape.rainbow.RainbowShape
import app.landscape.sky.StarBase as SkySheet
import app.landscape.sky.StarField
import app.precip.ParticleSheet
import app.precip.ParticleSheet as PrecipSheet
import app.precip.RainSheet
import app.precip.SnowSheet
import app.rainbow.RainbowDrawable
import clouds.CloudSheet
import clouds.DoubleBitmapCloudSheet
import rs.lib.mp.pixi.PixiTexture

object GuideFactory {
    fun createStripGuide(texture: PixiTexture): CloudSheet = DoubleBitmapCloudSheet(texture)

    fun createBoxGuide(texture: PixiTexture): ParticleSheet = RainSheet(texture)

    fun createDigitalGuide(texture: PixiTexture): RainbowShape = RainbowDrawable(texture)

    /**
     * PrecipSheet is an alias of ParticleSheet, so this returns the same type as createBoxGuide.
     */
    fun createCursorGuide(texture: PixiTexture): PrecipSheet = SnowSheet(texture)

    fun createMarkerGuide(texture: PixiTexture): SkySheet = StarField(texture)
}
