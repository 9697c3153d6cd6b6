/*
 * Builds the sun from two centre-pivoted sprites taken from the atlas: a body drawn with the
 * "moon_back" region and a crown above it. Centring means position, scale and rotation act around
 * the middle. SunBox sets their scale, tint and alpha through the two getters.
 */
package sky.sun

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureBitmap

class SunActor(atlas: TextureAtlas) : DisplayObjectContainer() {
    fun getCrown(): TextureBitmap {
        return crown
    }

    fun getSunBody(): TextureBitmap {
        return sunBody
    }

    private var sunBody: TextureBitmap
    private var crown: TextureBitmap

    init {
        name = "Sun"
        sunBody = TextureBitmap(atlas.getRegion("moon_back"))
        sunBody.setPivotX(sunBody.getWidth() / 2)
        sunBody.setPivotY(sunBody.getHeight() / 2)
        sunBody.setScaleX(1f)
        sunBody.setScaleY(1f)
        addChild(sunBody)
        crown = TextureBitmap(atlas.getRegion("crown"))
        crown.setPivotX(crown.getWidth() / 2)
        crown.setPivotY(crown.getHeight() / 2)
        crown.setScaleX(1f)
        crown.setScaleX(1f)
        addChild(crown)
    }
}
