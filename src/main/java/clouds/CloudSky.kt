/*
 * A sky layer that holds two child layers, each made on first access. On stage add both are
 * inserted at index 0, so layer B ends up before layer A in the child list. doLayout sizes both,
 * and the overlay if set, to this layer. Becoming visible invalidates the layer; becoming hidden
 * does nothing.
 */
package clouds

import app.landscape.cloud.CloudsPart as RandomCategoryRepository
import rs.lib.mp.pixi.TextureAtlas
import skyview.Sky
import skyview.SkyLayer as SkyPart
import clouds.HorizonCloudSprites as NearCategoryRepository

class CloudSky(sky: Sky, atlas: TextureAtlas) : SkyPart(sky) {
    private var overlay: SkyPart? = null
    private val layerA = lazy { RandomCategoryRepository(sky, atlas) }
    private val layerB = lazy { NearCategoryRepository(sky, atlas) }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        invalidate()
    }

    override fun doLayout() {
        // Calling the getter creates the layer if it does not exist yet, so layout works even
        // before doStageAdded.
        getLayerA().setSize(width, height)
        getLayerB().setSize(width, height)
        overlay?.let { it.setSize(width, height) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        addChildAt(getLayerA(), 0)
        addChildAt(getLayerB(), 0)
    }

    fun getLayerA(): SkyPart = layerA.value
    fun getLayerB(): NearCategoryRepository = layerB.value
}
