/*
 * Holds the polygon that SheepFlock samples sheep positions from.
 */
package yo.lib.gl.effects.sheep

import geometry.Polygon

class SheepArea {
    lateinit var outline: Polygon
}
