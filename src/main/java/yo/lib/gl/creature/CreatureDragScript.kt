/*
 * A behaviour that lets the user lift a creature by dragging it upward. On start it pauses and
 * remembers the creature's current script and animation state, installs itself as the creature's
 * script and plays the walk animation. Upward moves turn screen offsets into world coordinates. On
 * release a creature above ground gets a ParachuteBehavior, built with the world Y saved at start.
 * After that the saved script and animation come back. A horizontal drag made before any vertical
 * one ends the script at once.
 */
package yo.lib.gl.creature

import projection.Projector as LandscapeProjector
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.script.Script

class CreatureDragScript(creature: Creature) : CreatureBehavior(creature) {
    private var savedScript: Script? = null
    private var verticalDrag = false
    private lateinit var dragScreenPoint: MutablePoint
    private lateinit var startScreenPoint: MutablePoint
    private lateinit var oldWorldPoint: MutablePoint
    private var savedTimeScale = 1f
    private var animationName: String? = null
    private var wasPlaying = false
    private var wasAnimationPlaying = false
    private val localStartPoint = MutablePoint()
    private val localDragPoint = MutablePoint()

    override fun doFinish() {
        // A cancelled run, such as one where canDragUp is false, returns here before the saved
        // fields are read, since doStart never filled them.
        if (isCancelled) return
        creature.body.setPlay(wasPlaying)
        val ar = checkNotNull(creature.body.currentArmature)
        val animation = ar.animation
        animation.timeScale = savedTimeScale
        if (wasAnimationPlaying) {
            animation.gotoAndPlay(animationName)
        } else animation.gotoAndStop(animationName)
        creature.script = savedScript
    }

    override fun doMotion(e: PixiEvent) {
        // Propagation is stopped only while no vertical drag has been detected.
        e.propagationStopped = !verticalDrag
        if (e.isPress()) {
            // A press sets the drag origin again at the creature's current screen position and
            // cancels any running sub script, such as a parachute fall.
            dragScreenPoint = MutablePoint(creature.screenX, creature.screenY)
            if (subScript != null) subScript!!.cancel()
        } else if (e.isMove()) {
            val dragStartPoint = actor.dragStartPoint ?: return
            if (actor.isHorizontalDragged() && !verticalDrag) {
                finish()
                return
            }
            // Vertical mode starts only on an upward move (smaller y) that is not horizontal, and
            // it stays on for the rest of this script.
            if (actor.isVerticalDragged() && !actor.isHorizontalDragged() && e.y - dragStartPoint.y < 0) {
                verticalDrag = true
            }
            if (verticalDrag) {
                localStartPoint.x = dragStartPoint.x
                localStartPoint.y = dragStartPoint.y
                localDragPoint.x = e.x.toFloat()
                localDragPoint.y = e.y.toFloat()
                val parent: Container = checkNotNull(creature.parent)
                // Both points are converted into the parent's space, so their difference is in the
                // same units as the creature's screen position.
                parent.globalToLocal(localStartPoint, localStartPoint)
                parent.globalToLocal(localDragPoint, localDragPoint)
                // Example: creature at screen (100, 300) and a drag from local y 500 to 420 gives
                // y = 300 - 80 = 220, before unprojecting at the creature's depth.
                var x: Float = dragScreenPoint.x + (localDragPoint.x - localStartPoint.x)
                var y: Float = dragScreenPoint.y + (localDragPoint.y - localStartPoint.y)
                val projector: LandscapeProjector? = creature.projector
                if (projector != null) {
                    x = projector.unprojectX(x, creature.worldZ)
                    y = projector.unprojectY(y, creature.worldZ)
                }
                // Clamped so the creature is never dragged below ground level.
                if (y < 0) y = 0f
                if (creature.canDragHorizontally) {
                    creature.worldX = x
                }
                creature.worldY = y
                // The walk animation plays at double speed while the creature is held.
                checkNotNull(creature.body.currentArmature).animation.timeScale = 2f
            }
        } else if (e.isRelease()) {
            // Released on the ground, the creature has nothing to fall from, so the drag ends.
            if (creature.worldY == 0f) {
                finish()
                return
            }
            val oldY: Float = oldWorldPoint.y
            val subScript: Script = ParachuteBehavior(creature, oldY)
            // Only a fall that completes finishes the drag; a cancelled fall leaves the script
            // running.
            subScript.setOnFinishCallbackFun { s: Script ->
                if (!s.isCancelled) {
                    finish()
                }
            }
            runSubScript(subScript)
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.setPlay(play)
    }

    override fun doStart() {
        super.doStart()
        if (!creature.canDragUp) {
            cancel()
            return
        }
        savedScript = creature.script
        // The previous script is paused here and given back in doFinish.
        if (savedScript != null) savedScript!!.setPlay(false)
        creature.script = this
        dragScreenPoint = MutablePoint(creature.screenX, creature.screenY)
        startScreenPoint = dragScreenPoint
        oldWorldPoint = MutablePoint(creature.worldX, creature.worldY)
        val ar = checkNotNull(creature.body.currentArmature)
        val animation = ar.animation
        savedTimeScale = animation.timeScale
        val s = animation.state
        animationName = if (s != null) s.name else null
        wasPlaying = creature.body.isPlay()
        wasAnimationPlaying = animation.state?.isPlaying == true
        creature.body.setAnimationName(CreatureBody.WALK_ANIMATION)
        creature.body.startAnimation()
        // Body playback follows this script's own play state.
        creature.body.setPlay(isPlay())
    }

}
