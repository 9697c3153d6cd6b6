/*
 * Places ghost actors and a single death actor on the street at points taken from vectorPoints,
 * and records which points are occupied in the parallel pointsTaken array so that new actors get
 * vacant points. The base spawn controller calls doStart, doSpawn and doDispose. doSpawn adds a
 * ghost only while fewer than four are alive, and each ghost's finish event frees its point and
 * lowers the count. The death actor exists only while the day is notable date 1. updateDeathLife
 * creates or disposes it on start and on day changes, and its own finish event disposes it so that
 * updateDeathLife can create a fresh one.
 */
package yo.lib.gl.town.street

import app.bridge.FloatRange
import log.Log2
import landscape2.ChangeFlags
import random.MathUtil
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.stage.landscape.LandscapePoint

class GhostsController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    private var death: Ghost? = null
    /**
     * One slot per entry of vectorPoints, holding the actor standing at that point or null. It is
     * sized in doStart, so vectorPoints must be assigned before the controller starts.
     */
    private lateinit var pointsTaken: Array<Ghost?>
    /**
     * Number of ghosts alive now. It is raised in spawnGhost and lowered when a ghost finishes,
     * which lets doSpawn cap it at four.
     */
    private var ghostCount = 0

    lateinit var vectorPoints: Array<LandscapePoint>

    companion object {
        private const val GHOSTS_ENABLED = false
        private val HALLOWEEN_DELAY_RANGE = FloatRange(1000f, 1000f)
        private val REGULAR_DELAY_RANGE = FloatRange(60_000f, 240_000f)
        // Multiplied by streetLife.vectorScale to give each actor's identityVolumeZ; for example,
        // a scale of 2 gives 1610.
        private const val IDENTITY_VOLUME_Z = 805
    }

    override fun doCanSpawn(): Boolean {
        streetLife.context
        // The result depends only on the GHOSTS_ENABLED constant, whatever the context holds.
        return GHOSTS_ENABLED
    }

    override fun doProvidePopulateCount(): Int {
        return 1
    }

    override fun doStart() {
        // A fresh all-null array, so every point starts vacant and doStart must run before any
        // point is taken.
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateDelayRange()
        updateDeathLife()
    }

    /**
     * Uses REGULAR_DELAY_RANGE (60 to 240 seconds) by default and switches to
     * HALLOWEEN_DELAY_RANGE (a fixed 1000) on notable date 1.
     */
    private fun updateDelayRange() {
        this.delayRange = REGULAR_DELAY_RANGE
        if (streetLife.context.getDay().isNotableDate(1)) {
            delayRange = HALLOWEEN_DELAY_RANGE
        }
    }

    /**
     * Disposes a finished ghost and frees its point.
     */
    private val onGhostFinish = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val ghost = (e as Actor2dEvent).actor as Ghost
            ghost.onFinish.remove(this)
            ghost.dispose()
            releasePoint(ghost)
            ghostCount--
        }
    }

    /**
     * After the point is freed and the actor disposed, updateDeathLife spawns a new death if the
     * day still calls for one, so on notable date 1 the death keeps reappearing at a newly chosen
     * point.
     */
    private val onDeathFinish = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            releasePoint(death)
            disposeDeath()
            updateDeathLife()
        }
    }

    private fun disposeDeath() {
        // Returns at once when there is no death. Otherwise it frees the point, detaches the actor
        // only if it has a parent, unhooks the finish listener and clears the field so that
        // updateDeathLife sees the death as absent.
        val death = death ?: return
        releasePoint(death)
        if (death.parent != null) {
            streetLife.container.removeChild(death)
        }
        death.onFinish.remove(onDeathFinish)
        death.dispose()
        this.death = null
    }

    private fun updateDeathLife() {
        val needDeathLife = streetLife.context.getDay().isNotableDate(1)
        // Nothing to do when the presence of a death already matches whether the day needs one.
        if (needDeathLife == (death != null)) return
        if (needDeathLife) {
            spawnDeath()
            return
        }
        disposeDeath()
    }

    override fun doDispose() {
        if (death != null) {
            disposeDeath()
        }
    }

    override fun doSpawn(reposition: Boolean) {
        if (ghostCount < 4) {
            spawnGhost()
        }
    }

    private fun spawnDeath() {
        // Throws if a death already exists, so callers must check or dispose first.
        if (death != null) {
            throw IllegalStateException("death is not null")
        }
        // Without the actors art (not in the tree) there is no death to show.
        val reaper = streetLife.actorsSpriteTree.tryGetDisplayObject("DeathSymbol") ?: return
        val death = Ghost(streetLife.view, reaper, "death")
        death.isZOrderUpdateEnabled = true
        death.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale
        streetLife.container.addChild(death)
        death.onFinish.addListener(onDeathFinish)
        val projector = streetLife.view.projector
        val vectorScale = streetLife.vectorScale
        // checkNotNull throws IllegalStateException when every point is taken.
        val point = checkNotNull(takeRandomPoint(death))
        death.worldX = point.x * vectorScale
        // A NaN y in the point is treated as ground level, 0.
        death.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        death.worldZ = point.z * vectorScale
        val d = Random2.Default
        death.direction = if (d.nextFloat() < 0.5f) 1 else 2
        // The lifetime falls between 10,000 and 25,000 ms.
        death.lifeDelayMs = (10 + 15 * d.nextFloat()) * 1000
        // The death is drawn at double size at night.
        death.scale = if (streetLife.context.momentModel.isNight) 2f else 1f
        death.start()
        this.death = death
    }

    private fun spawnGhost() {
        Log2.debug("spawnGhost()")
        // The count rises here and falls only in onGhostFinish.
        ghostCount++
        val landscapeView = streetLife.view
        val vectorScale = streetLife.vectorScale
        // Picks either ghost art with equal odds.
        val symbolName = if (Random2.nextFloat() < 0.5f) "Ghost2Symbol" else "Ghost1Symbol"
        val ghostSymbol = streetLife.actorsSpriteTree.tryGetDisplayObject(symbolName)
        val ghost = Ghost(landscapeView, ghostSymbol, "ghost")
        ghost.autodispose = true
        ghost.setBodyAlpha(0.1f)
        ghost.applyLightToFace = false
        ghost.applyLightToBody = false
        ghost.isZOrderUpdateEnabled = true
        ghost.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale
        ghost.lifeDelayMs = 15000f
        val point = checkNotNull(takeRandomPoint(ghost))
        ghost.worldX = point.x * vectorScale
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        val projector = checkNotNull(ghost.projector)
        ghost.worldZ = point.z * vectorScale
        streetLife.container.addChild(ghost)
        ghost.onFinish.addListener(onGhostFinish)
        ghost.start()
    }


    override fun doLandscapeContextChange(delta: ChangeFlags) {
        // The delay range and death presence depend only on the day, so they are re-evaluated only
        // on a full or day change.
        if (delta.allChanged || delta.dayChanged) {
            updateDelayRange()
            updateDeathLife()
        }
    }

    private fun takePoint(index: Int, ghost: Ghost?) {
        // An occupied slot is logged but still overwritten.
        if (pointsTaken[index] != null) {
            Log2.warning("GhostsController.takePoint(), point already taken, index=$index, ghost=$ghost")
        }
        pointsTaken[index] = ghost
    }


    private fun takeRandomPoint(ghost: Ghost): LandscapePoint? {
        val index = randomiseVacantPointIndex()
        if (index == -1) return null

        val point = vectorPoints[index]
        takePoint(index, ghost)
        return point
    }

    private fun releasePoint(ghost: Ghost?) {
        // Clears only the first slot holding this actor. With a null argument it matches an empty
        // slot, leaving the array unchanged.
        for (i in pointsTaken.indices) {
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
        }
    }

    private fun randomiseVacantPointIndex(): Int {
        // Starts at a random index and walks forward, wrapping to 0, returning the first vacant
        // slot. For example, with four points, a start of 2 and slots 2 and 3 taken, it returns 0.
        var index = MathUtil.randomIndex(vectorPoints)
        val n = vectorPoints.size
        for (i in 0 until n) {
            if (pointsTaken[index] == null) return index
            index++
            if (index == n) index = 0
        }
        // After n steps the index is back at its start, so this check returns -1 only when every
        // slot is taken.
        return if (pointsTaken[index] != null) -1 else index
    }
}
