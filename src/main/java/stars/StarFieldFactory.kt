package stars

import app.landscape.sky.StarBase
import app.landscape.sky.StarField
import rs.lib.mp.pixi.PixiTexture

/**
 * Builds the night sky's star sheet over the star texture.
 */
object StarFieldFactory {
    fun create(texture: PixiTexture): StarBase = StarField(texture)
}
