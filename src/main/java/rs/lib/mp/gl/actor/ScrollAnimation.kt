package rs.lib.mp.gl.actor

import app.sound.SoundInstance

/**
 * Drives an actor across the screen at its velocity vx (units a second) between startScreenX and
 * the end x scrollRange. It finishes once the actor has left that span by half its width on the
 * side it moves to. Within fadeDistance of either end the actor fades out, and the effect sound
 * follows: its volume is maxIntensity times that fade, its pan the actor's place across viewWidth.
 * Tick with the milliseconds passed.
 */
class ScrollAnimation(actor: Actor2d) : Actor2dScript(actor) {
    var startScreenX = 0f
    var scrollRange = 0f
    var viewWidth = 0f
    var fadeDistance = 0f
    var maxIntensity = 1f
    var effect: SoundInstance? = null

    override fun doStart() {
        update()
    }

    override fun doTick(delta: Long) {
        val actor = actor
        actor.screenX = actor.screenX + actor.vx * delta / 1000f
        val halfWidth = actor.getWidth() / 2f
        if ((actor.vx > 0 && actor.screenX > scrollRange + halfWidth) ||
            (actor.vx < 0 && actor.screenX < startScreenX - halfWidth)) {
            finish()
            return
        }
        update()
    }

    /**
     * 1 inside the span, falling to 0 at its ends over fadeDistance.
     */
    fun computeFade(): Float {
        if (fadeDistance <= 0f) return 1f
        val x = actor.screenX
        val inside = minOf(x - startScreenX, scrollRange - x)
        return (inside / fadeDistance).coerceIn(0f, 1f)
    }

    private fun update() {
        val fade = computeFade()
        if (fadeDistance > 0f) actor.alpha = fade
        val effect = effect ?: return
        effect.setVolume(maxIntensity * fade)
        if (viewWidth > 0f) effect.setPan((actor.screenX / viewWidth * 2f - 1f).coerceIn(-1f, 1f))
    }
}
