package skyview

import landscape2.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.SkyModel

/**
 * The sky behind a landscape: a display container whose layers draw from one sky model
 * (colours, sun and moon, size and offset).
 */
open class Sky(val context: LandscapeContext) : DisplayObjectContainer() {
    private val model = SkyModel(context)

    init {
        name = "sky"
    }

    fun getModel(): SkyModel = model

    fun getRenderer(): SkyModel = model

    /** The model stops following the landscape with the sky. */
    override fun doDispose() {
        model.dispose()
        super.doDispose()
    }
}
