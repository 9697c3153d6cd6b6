/*
 * Bundles a palm's Sway, with a period from 4 to 5 chosen at random and strength 0.9, together
 * with its LeafSway; update disposes both.
 */
package app.village

import anim.Sway
import rs.lib.mp.pixi.DisplayObjectContainer

class PalmTree(private val sprite: DisplayObjectContainer) {
    val motion = Sway(sprite).apply {
        name = sprite.name
        period = (4 + Math.random()).toFloat()
        strength = 0.9f
    }
    val leaves = LeafSway(sprite)

    fun update() {
        motion.dispose()
        leaves.dispose()
    }
}
