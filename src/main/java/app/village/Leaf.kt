/*
 * Pairs a leaf sprite with its sway phase, which LeafSway advances.
 */
package app.village

import rs.lib.mp.pixi.DisplayObject

class Leaf(val sprite: DisplayObject) {
    var angle: Float = 0.0F
}
