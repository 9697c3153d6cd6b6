/*
 * Holds one lightning bitmap as the container's only child, reachable as body.
 */
package lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class LighteningBody(val body: TextureBitmap) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
