/*
 * Lays out its first child, a PlaneBox, at 80% of its height and across its full width.
 */
package sky.plane

import skyview.Sky
import skyview.SkyLayer

class PlaneBoxLayout(sky: Sky) : SkyLayer(sky) {
    override fun doLayout() {
        val container = getChildAt(0) as PlaneBox
        val width: Float = getWidth()
        val y = getHeight() * 0.8f
        container.setBounds(0f, y, width, y)
    }
}
