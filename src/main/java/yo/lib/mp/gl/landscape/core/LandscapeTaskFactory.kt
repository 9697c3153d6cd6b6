package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext

/**
 * Makes the task that loads a landscape by id: the landscape class the context's registry names.
 */
object LandscapeTaskFactory {
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask {
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
