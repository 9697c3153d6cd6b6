/*
 * Loads the "Angel" display object from a preloaded sprite tree and tints it with the context's
 * "light" color transform at distance 225. The tint is set when the part attaches and again
 * whenever the landscape light or the whole context changes.
 */
package elrolin

import landscape2.ChangeFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.PreloadedLandscapePart

class AngelItem(path: String) : PreloadedLandscapePart("landscape/town/angel", path, null) {

    private fun updateLight(){
        // Throws if no display object exists yet; it is first called only after super.doAttach.
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        // The requested transform is filled in place by the context and takes effect only once
        // applyColorTransform is called.
        val colorTransform = dob.requestColorTransform()
        context.findColorTransform(colorTransform, 225f, "light")
        dob.applyColorTransform()
    }

    override fun doAttach() {
        super.doAttach()
        updateLight()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if(delta.allChanged || delta.lightChanged){
            updateLight()
        }
    }

    override fun onContentAttached() {
    }

    override fun onContentDetached() {
    }

    override fun createContent(spriteTree: SpriteTree): DisplayObjectContainer {
        return spriteTree.getDisplayObject("Angel") as DisplayObjectContainer
    }

    /**
     * Always true, so attaching never waits on anything beyond the preloaded part.
     */
    override fun isReadyToAttach(): Boolean {
        return true
    }
}
