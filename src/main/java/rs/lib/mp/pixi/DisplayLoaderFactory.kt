/*
 * Builds DisplayLoader objects from a path or a ResourceLocator, each with an optional parent
 * PixiTexture, and returns them typed as DisplayObjectBase.
 */
package rs.lib.mp.pixi

import loader.DisplayLoader
import resource.ResourceLocator

object DisplayLoaderFactory {

    fun createFromPath (renderer: MpPixiRenderer, path: String, parent: PixiTexture? = null):DisplayObjectBase {
        return DisplayLoader(renderer, path, parent);
    }

    fun createFromLocator (renderer: MpPixiRenderer, locator: ResourceLocator, parent: PixiTexture? = null):DisplayObjectBase {
        return DisplayLoader(renderer, locator, parent)
    }

}
