/*
 * Creates a container named "root" on the landscape at construction and acts as the top landscape
 * part, setting its own started and attached flags and forwarding attach and detach to its
 * children.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRootLayer(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape
        val root = DisplayObjectContainer()
        landscape.addChild(root)
        root.name = "root"
        dob = root
    }

    override fun attach() {
        isStarted = true
        isAttached = true
        attachChildren()
    }

    override fun detach() {
        isStarted = false
        isAttached = false
        detachChildren()
    }

    override fun dispose() {
        // The loop only ends if each child's dispose removes that child from children.
        while (children.size != 0) {
            (children[0] as LandscapePart).dispose()
        }
        children = ArrayList()
    }
}
