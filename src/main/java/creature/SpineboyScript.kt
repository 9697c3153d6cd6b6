/*
 * On start, loops the walk animation and derives vx from speed, scale, depth and direction; each
 * tick then moves worldX by vx·dt.
 */
package creature

class SpineboyScript(creature: Creature): CreatureBehavior(creature) {
    private var speed = Float.NaN

    override fun doStart() {
        body.setAnimation(0, creature.walkAnimationName, true, false)
        creature.vx = creature.speed*content.scale/1000L*creature.zScale*creature.directionSign
    }

    override fun doTick(dt: Long) {
        creature.worldX += creature.vx*dt
    }
}
