package skylayer

import app.landscape.cloud.CloudsPart
import clouds.CloudSky
import skyview.ClassicSky
import skyview.Sky
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The landscape view's sky layer: it builds the sky when the landscape initializes it and puts it
 * beneath everything in its parent's container; the sky is stopped and disposed with the layer.
 */
open class SkyLayer : LandscapePart(null as String?) {
    private var sky: ClassicSky? = null

    fun getSky(): Sky = sky ?: throw IllegalStateException("sky is not built yet")

    override fun doInit() {
        if (sky == null) sky = ClassicSky(context)
    }

    override fun doAttachDob() {
        val sky = getSky()
        requireParent().container.addChildAt(sky, 0)
        dob = sky
        this.sky?.setPlay(isPlay())
    }

    override fun doPlay(play: Boolean) {
        sky?.setPlay(play)
    }

    override fun doDispose() {
        sky?.setPlay(false)
        sky?.dispose()
        sky = null
    }

    /** Amelie (the surprise menu's "amelie"): shadows on all the clouds while the sky is cloudy. */
    override fun doSpecialEvent(event: String): Boolean {
        if (event != "amelie") return false
        val clouds = sky?.getLayers()?.firstOrNull { it is CloudSky } as CloudSky? ?: return false
        (clouds.getLayerA() as CloudsPart).getController()?.spawnAllShadows()
        return true
    }
}
