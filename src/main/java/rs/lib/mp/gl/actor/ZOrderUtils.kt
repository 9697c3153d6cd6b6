/*
 * Reorders a container's children so that pseudoZ falls as the index rises. For each position it
 * moves the later child with the greatest pseudoZ in front of the child there, in the manner of a
 * selection sort.
 */
package rs.lib.mp.gl.actor

import log.Log2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object ZOrderUtils {
    @JvmStatic
    fun sortChildrenByZ(container: DisplayObjectContainer) {
        val size = container.children.size
        for (i in 0 until size) {
            val c = container.getChildAt(i)
            val z = c.pseudoZ
            // A NaN pivot keeps its slot, and a NaN later child never wins the comparison.
            if (z.isNaN()) continue
            var maxZ = z
            var maxChild: DisplayObject? = null
            for (j in i until size) {
                val c1 = container.getChildAt(j)
                val z1 = c1.pseudoZ
                if (z1 > maxZ) {
                    maxZ = z1
                    maxChild = c1
                }
            }
            if (maxChild != null) {
                if (maxChild === c) {
                    Log2.error("unexpected");
                }
                container.addChildAt(maxChild, container.children.indexOf(c))
            }
        }
    }
}
