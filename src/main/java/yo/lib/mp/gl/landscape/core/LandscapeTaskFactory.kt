package yo.lib.mp.gl.landscape.core

import landscape.photo.PhotoLandscapeLoadTask
import landscape2.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the task that loads a landscape by id: the landscape class the context's registry names
 * for a plain (native) id, a photo landscape for an id with a scheme (a file, document, asset,
 * content or server url of a landscape folder or file).
 */
object LandscapeTaskFactory {
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask {
        if (!LandscapeInfo.isNative(landscapeId)) {
            return PhotoLandscapeLoadTask(context, landscapeId)
        }
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
