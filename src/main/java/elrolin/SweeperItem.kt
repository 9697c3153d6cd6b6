/*
 * Shows the ground element only while the context's light is visible. On days where
 * isNotableDate(2) holds, it swaps the sweeper for a child AngelItem. update decides visibility
 * and the angel; updateLight tints the visible sweeper and "base" with the "ground" transform. For
 * snowy containers, "snow" is tinted separately and the ground tint goes to "body". update runs on
 * attach, on every context change event, and on day or full changes; light-only changes just
 * retint.
 */
package elrolin

import landscape2.ChangeFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class SweeperItem(path: String) : LandscapePart(path) {

    private var sweeper: DisplayObject? = null
    private var angel: LandscapePart? = null
    /**
     * Holds the last chosen key, so the angel is created or disposed only when the key changes and
     * not on every update.
     */
    private var angelKey: String? = null

    /**
     * Listens to the context's changes (lightVisible among them); any change reruns the full update.
     */
    private val dayListener = object: EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            update()
        }
    }

    override fun doInit() {
        distance = 270f
    }

    private fun updateGroundLight(target: DisplayObject?) {
        var ground = target
        // Only containers can hold a "snow" child; for a plain object the ground transform goes
        // straight to the target.
        val snow = if (ground is DisplayObjectContainer) ground.getChildByNameOrNull("snow") else null
        if (snow != null) {
            val snowTransform = snow.requestColorTransform()
            context.findColorTransform(snowTransform, 225f, "snow")
            snow.applyColorTransform()
            ground = (ground as DisplayObjectContainer).getChildByNameOrNull("body")
        }
        val groundTransform = ground!!.requestColorTransform()
        context.findColorTransform(groundTransform, 225f , "ground")
        ground.applyColorTransform()
    }

    private fun update() {
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        dob.isVisible = context.lightVisible
        var newAngel: LandscapePart? = null
        // Yields "angel" only on the notable date, and null otherwise, which removes any angel.
        val key =  if (context.getDay().isNotableDate(2)) "angel" else null
        if (angelKey != key) {
            angelKey = key
            if (key == "angel") newAngel = AngelItem("angel")
            // newAngel is a fresh instance or null, so any existing angel is disposed before the
            // replacement is added.
            if (angel != newAngel)  {
                angel?.dispose()
                angel = newAngel
                if (newAngel != null) add(newAngel)
            }
        }
        sweeper = container.getChildByName("sweeper")
        // The sweeper shows only when light is visible and no angel is present.
        sweeper?.isVisible = !(!context.lightVisible || angel != null)
        updateLight()
    }

    private fun updateLight() {
        // Reads the visibility set by update, so update must run before a light-only retint.
        if (sweeper!!.isVisible)  updateGroundLight(sweeper)
        updateGroundLight(container.getChildByNameOrNull("base"))
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if(delta.allChanged || delta.dayChanged){
            update()
        }
        else if(delta.lightChanged){
            updateLight()
        }
    }

    override fun doAttach() {
        update()
        context.changeEvent.add(dayListener)
    }

    override fun doDetach() {
        context.changeEvent.remove(dayListener)
    }
}
