/*
 * Picks a random poster sprite and scales it to cover the "stub" inside the "container" box. The
 * box is clipped to the stub's bounds and the poster replaces the stub. Snow, body and the box are
 * then tinted at distance 205, each with its own transform, on attach and on context changes.
 */
package elrolin

import app.bridge.BuildFlags
import landscape2.ChangeFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.LandscapePart

class PosterItem(path: String) : LandscapePart(path) {
    private var poster: Sprite? = null
    private var stubHeight = 0f
    /**
     * Assigned to the box as its clip rectangle, and its fields are filled right after the
     * assignment.
     */
    private val clipRect = Rect2()
    private fun applyChange(){
        updateLight()
    }

    private fun updateLight(){
        val snow = container.getChildByNameOrNull("snow")
        if(snow != null) {
            val snowTransform = snow.requestColorTransform()
            context.findColorTransform(snowTransform, 205f, "snow")
            snow.applyColorTransform()
        }
        val body = container.getChildByName("body")
        val bodyTransform = body.requestColorTransform()
        context.findColorTransform(bodyTransform, 205f)
        body.applyColorTransform()
        val lightContainer = container.getChildByName("container")
        val lightTransform = lightContainer.requestColorTransform()
        context.findColorTransform(lightTransform, 205f, "light")
        lightContainer.applyColorTransform()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if(delta.allChanged){
            applyChange()
        }
        else if (delta.lightChanged){
            updateLight()
        }
    }

    override fun doInit() {
        distance = 205f
    }

    override fun doAttach() {
        // 10 * random lies in [0, 10), so i is 0 to 9; after the increment the key runs from
        // Poster1 to Poster10, and demo builds always get Poster6.
        var i = (10 * Math.random()).toInt()
        if (BuildFlags.isDemo) i = 5
        i++
        val key = "Poster$i"
        val box = container.getChildByName("container") as DisplayObjectContainer
        val stub = box.getChildByName("stub") as Sprite
        poster = buildDobForKeyOrNull(key) as Sprite?
        if (poster == null) return
        stubHeight = stub.height
        // scale the poster so it covers the whole stub
        var s = stubHeight / poster!!.height
        if (stub.width > poster!!.width * s) {
            s = stub.width / poster!!.width
        }
        poster!!.scaleX = s
        poster!!.scaleY = s
        // The x offset is a random shift left, up to the width by which the poster exceeds the
        // stub, so a random slice shows; y centres the poster vertically on the stub.
        poster!!.x = (-Math.random() * (poster!!.width - stub.width)).toFloat()
        poster!!.y = stub.height / 2 - poster!!.height / 2
        box.clipRect = clipRect
        clipRect.x = 0f
        clipRect.y = 0f
        clipRect.width = stub.width
        clipRect.height = stub.height
        box.addChildAt(poster!!, 0)
        // The parent check lets the stub be removed only when it is still attached to the box.
        if (stub.parent != null) box.removeChild(stub)
        applyChange()
    }

    override fun doDetach() {
    }
}
