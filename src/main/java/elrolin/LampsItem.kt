/*
 * Tints a lamp part at distance 1500. "body" gets the plain transform, and an optional "snow"
 * child gets its snow transform. The "lights" child is shown and given the "light" transform only
 * while the sky is dark. This runs on attach and on any light or full context change.
 */
package elrolin

import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class LampsItem(path: String) : LandscapePart(path) {
    init {
        distance = 1500f
    }

    private fun update() {
        val isDark = context.skyColors.isDark()
        val baseTransform = ColorTransform.create()
        context.findColorTransform(baseTransform, 1500f)
        val lightTransform = ColorTransform.create()
        context.findColorTransform(lightTransform, 1500f, "light")
        val lights = container.getChildByNameOrNull("lights")
        // body and lights are looked up separately, so their tints stay independent of each other.
        DisplayUtil.applyColorTransform(container.getChildByNameOrNull("body"), baseTransform)
        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            val snowTransform = ColorTransform.create()
            context.findColorTransform(snowTransform, 1500f, "snow")
            DisplayUtil.applyColorTransform(snow, snowTransform)
        }
        // A "lights" child is required here; when the sky is not dark it is hidden and its
        // transform is left as it was.
        lights!!.isVisible = isDark
        if (!isDark) return
        DisplayUtil.applyColorTransform(lights, lightTransform)
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if(delta.allChanged || delta.lightChanged){
            update()
        }
    }
}
