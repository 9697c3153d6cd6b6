package creature

import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Creature is a moving being that is controlled by behavior script
 */
abstract class Creature (landscapeView: LandscapeView, bodyCon: CreatureBody) : CreatureActor(landscapeView, bodyCon) {
    /**
     * NaN until set; setting it before the script starts gives a numeric vx.
     */
    var speed = Float.NaN
    /**
     * Must be set before use; reading it unset throws.
     */
    lateinit var walkAnimationName:String
}
