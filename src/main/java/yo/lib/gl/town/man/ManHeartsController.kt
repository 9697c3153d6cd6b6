/*
 * Spawns heart sprites as children of the man and animates them on each tick. start sets the timer
 * to 0, so the first heart appears on the next tick. Each heart lives 2000 ms, rising from head
 * height and fading, and positions scale with the man's vectorScale. dispose detaches every heart
 * still shown and stops spawning until start is called again.
 */
package yo.lib.gl.town.man

import rand.Random2
import rs.lib.mp.pixi.DisplayObject

/**
 * Lets little hearts rise over a walking man's head and fade (on the notable date of lovers);
 * ticked by the man.
 */
class ManHeartsController(private val man: Man) {
    private class Heart(val dob: DisplayObject, var ageMs: Long)

    private val hearts = ArrayList<Heart>()
    private var spawnTimer = -1L
    private var isStarted = false

    fun start() {
        isStarted = true
        spawnTimer = 0L
    }

    fun tick(dt: Long) {
        if (!isStarted) return
        spawnTimer -= dt
        if (spawnTimer < 0) {
            spawn()
            // The next gap is 400 ms plus up to 800 ms, so with a 2000 ms life about two to five
            // hearts are up at once.
            spawnTimer = SPAWN_MIN_MS + (Random2.nextFloat() * SPAWN_SPREAD_MS).toLong()
        }
        val vectorScale = man.vectorScale
        val iterator = hearts.iterator()
        while (iterator.hasNext()) {
            val heart = iterator.next()
            heart.ageMs += dt
            // phase runs from 0 to 1 over LIFE_MS; at 1500 ms it is 0.75, which gives alpha 0.5
            // and a rise of 60 units.
            val phase = heart.ageMs.toFloat() / LIFE_MS
            if (phase >= 1f) {
                // A finished heart is detached and removed through the iterator, so the list can
                // shrink during the loop.
                heart.dob.parent?.removeChild(heart.dob)
                iterator.remove()
                continue
            }
            // Rises 80 vector units over its life and fades out in the second half.
            heart.dob.setY(HEAD_Y * vectorScale - RISE * vectorScale * phase)
            heart.dob.setAlpha(if (phase < 0.5f) 1f else 2 * (1 - phase))
        }
    }

    private fun spawn() {
        // With no Heart sprite in the tree no heart appears, but tick still resets the timer.
        val dob = man.streetLife.actorsSpriteTree.getDisplayObject("Heart") ?: return
        val vectorScale = man.vectorScale
        // x is random within 15 vector units to either side of the man's centre.
        dob.setX((Random2.nextFloat() - 0.5f) * 30f * vectorScale)
        dob.setY(HEAD_Y * vectorScale)
        man.addChild(dob)
        hearts.add(Heart(dob, 0L))
    }

    fun dispose() {
        isStarted = false
        for (heart in hearts) {
            heart.dob.parent?.removeChild(heart.dob)
        }
        hearts.clear()
    }

    companion object {
        private const val LIFE_MS = 2000L
        private const val SPAWN_MIN_MS = 400L
        private const val SPAWN_SPREAD_MS = 800f
        private const val HEAD_Y = -190f
        private const val RISE = 80f
    }
}
