/*
 * Adds two actors to a landscape part once it is attached: a yellow circle with an empty text
 * label at a fixed world position, and a Spine character that loads asynchronously. When the load
 * finishes, ManLoadListener builds the character actor and gives it a WalkBehavior script, which
 * walks it along the landscape's route map as a small state machine. The script keeps a queue of
 * route node ids. Reaching the head node pops it, and an empty queue is refilled by a path search
 * from the actor's current position. Before each leg it compares the direction to the next node
 * with the current facing, and plays a turn animation first when they differ.
 */
package app.summer

import app.menu.FontStyle
import app.menu.TextFieldFactory
import app.route.RouteMap
import app.spine.SpineActor
import app.spine.SpineTrackEntry as TrackEntry
import app.layout2.FontFamilies
import particles.Vector2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.CircleRenderable
import rs.lib.mp.spine.SpineLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeProduct
import yo.lib.mp.gl.landscape.core.LandscapeView

class ManPart(path: String, nav: RouteMap): LandscapePart(path) {

    /**
     * Set in doAfterAttach, so reading it before then throws, as any unset lateinit property does.
     */
    lateinit var ball: LandscapeActor

    override fun doAfterAttach() {
        super.doAfterAttach()
        val circle = CircleRenderable()
        circle.setColor(0xFFFF00)
        circle.radius = 20f
        circle.setPivotY(circle.radius)
        val ball = LandscapeActor(view, circle)
        this.ball = ball
        ball.name = "ball"
        ball.isZOrderUpdateEnabled = true

        val fontStyle = FontStyle(FontFamilies.defaultFont(), 15)
        val label = TextFieldFactory.create(fontStyle)
        label.setText("")
        label.setX(10f)
        label.setPivotY(circle.getPivotY())
        ball.addChild(label)

        container.addChild(ball)
        ball.setWorldZ(300f)
        ball.setWorldX(vectorScale*480)
        ball.setWorldY(0f)
        // The character appears only after onFinishSignal fires, and nothing is added if the task
        // fails.
        val oldTask = SpineLoadTask(context.renderer, "landscape/town/man")
        oldTask.onFinishSignal.add(ManLoadListener(oldTask, this))
        oldTask.start()
    }

    class ManLoadListener(private val task: SpineLoadTask, private val part: ManPart) : EventListener<Event> {

        fun onLoaded(event: Event) {
            if (!task.isSuccess()) return
            // A successful load is expected to leave spineTask non-null; checkNotNull throws
            // IllegalStateException otherwise.
            val spine = checkNotNull(task.spineTask)
            spine.skeleton.setSkin("holyday")
            val actor = LandscapeActor(part.view, spine)
            actor.name = "oldman"
            actor.isZOrderUpdateEnabled = true
            actor.setY(930f)
            actor.setScale(0.5f)
            actor.setWorldZ(400f)
            actor.setWorldX(part.view.landWidth*0.5f)
            // The script plans its first route from this spawn point, which is half the land width
            // along X at world Z 400.
            actor.runScript(WalkBehavior(actor, part.view))
            part.container.addChild(actor)
            // Sets the default crossfade so switching between the walk and turn clips blends over
            // 0.1 instead of cutting.
            spine.setDefaultMix(0.1f)
        }

        override fun onEvent(e: Event) {
            onLoaded(e)
        }
    }

    class WalkBehavior(actor: LandscapeActor, view: LandscapeView): Actor2dScript(actor) {
        /**
         * Entry of the clip last started on track 0; the turn states poll it for completion in
         * doTick.
         */
        private lateinit var animTrack: TrackEntry
        private var state = WALK
        private val route: RouteMap = (view.landscape as LandscapeProduct).requireRouteMap()
        /**
         * Queue of route node ids still to visit; index 0 is the node currently being walked
         * toward.
         */
        private var pathNodes: MutableList<Int> = mutableListOf<Int>()
        /**
         * Facing: 2 (equal to LEFT) after a leg toward smaller X, otherwise 1.
         */
        private var direction = 1

        /**
         * Every switch restarts the track-0 clip. RANDOM_ROUTE is never held, because it recurses
         * straight into WALK or TURN_2.
         */
        private fun enterState(newState: Int) {
            val spine = (this.actor.content as SpineActor)
            val oldState = state
            this.state = newState
            when (newState) {
                TURN -> {
                    animTrack = spine.playAnimation(0, "animation", false, false)
                    spine.setUpdateEnabled(true)
                    animTrack.setTimeScale(1f)
                    this.actor.vx = 0f
                }
                TURN_2 -> {
                    // direction still holds the old facing here, so an actor facing LEFT (2) plays
                    // rotation_left_right; WALK recomputes direction once the turn completes.
                    animTrack = spine.playAnimation(0, if (direction == LEFT) "rotation_left_right" else "rotation_right_left", false, false)
                    animTrack.setTrackTime(0.5f)
                    spine.setUpdateEnabled(true)
                    this.actor.vx = 0f
                }
                WALK -> {
                    val lastNodeNotFoundPos = Vector2(this.actor.getWorldX(), this.actor.getWorldZ())
                    val nextNode = route.getNode(pathNodes[0])!!
                    val diff = nextNode.position.minus(lastNodeNotFoundPos)
                    animTrack = spine.playAnimation(0, if ( diff.x < 0f) "walk_normal" else "walk_flip", true, false)
                    // Coming out of TURN_2, the walk clip starts 0.5 into its track; otherwise it
                    // starts from 0.
                    animTrack.setTrackTime(if (oldState == TURN_2) 0.5f else 0f)
                    spine.setUpdateEnabled(true)
                    // Example: walking from X 772 toward node 0 at X 465 gives diff.x -307, so
                    // walk_normal plays and direction becomes 2.
                    direction = if (diff.x < 0f) 2 else 1
                    this.actor.vx = 0f
                    this.actor.vy = 0f
                }
                // Pops the node just reached; a new path is searched only when the queue has run
                // out.
                RANDOM_ROUTE -> {
                    if (pathNodes.isNotEmpty()) {
                        pathNodes.removeAt(0)
                    }
                    if (pathNodes.isEmpty()) {
                        val lastNodeFoundPos = Vector2(this.actor.getWorldX(), this.actor.getWorldZ())
                        // collect new portion of path
                        pathNodes = route.findPath(lastNodeFoundPos).toMutableList()
                        // drop the first node of the new path
                        pathNodes.removeAt(0)
                    }
                    // Requires findPath to return at least two ids, because the first is dropped
                    // and index 0 is then read at once.
                    val lastNode = Vector2(this.actor.getWorldX(), this.actor.getWorldZ())
                    val nextNode = route.getNode(pathNodes[0])!!
                    val diff = nextNode.position.minus(lastNode)
                    val nextDirection = if (diff.x < 0f) 2 else 1
                    // Example: facing 1 with the next node to the left (nextDirection 2) goes
                    // through TURN_2 first, while a matching facing goes straight to WALK.
                    if (direction != nextDirection) {
                        // change direction
                        enterState(TURN_2)
                    } else {
                        enterState(WALK)
                    }
                }
            }
        }

        override fun doStart() {
            this.enterState(RANDOM_ROUTE)
        }

        override fun doTick(dt: Long) {
            val spine = this.actor.content as SpineActor
            when (state) {
                WALK -> {
                    // Checked before indexing, so an empty queue triggers replanning instead of an
                    // out-of-range read.
                    if (pathNodes.size < 1) {
                        this.enterState(RANDOM_ROUTE)
                    } else {
                        val lastNode = Vector2(this.actor.getWorldX(), this.actor.getWorldZ())
                        val nextNode = route.getNode(pathNodes[0])!!
                        val diff = nextNode.position.minus(lastNode)
                        // A distance under 2 units counts as arrival, and RANDOM_ROUTE moves on to
                        // the following node.
                        if (diff.length() < 2f) {
                            this.enterState(RANDOM_ROUTE)
                        } else {
                            diff.normalize()
                            // Speed is 0.05 units per dt unit along the normalized direction. For
                            // example, a dt of 16 moves the actor 0.8 units. The vector's x feeds
                            // world X and its y feeds world Z.
                            val velocity = 0.05f
                            this.actor.setWorldX(this.actor.getWorldX() + velocity*diff.x*dt)
                            this.actor.setWorldZ(this.actor.getWorldZ() + velocity*diff.y*dt)
                        }
                    }
                }
                TURN_2 -> {
                    // The actor stands still (vx 0) until the turn clip finishes, then resumes
                    // walking toward the same head node.
                    if (animTrack.isComplete()) {
                        this.enterState(WALK)
                    }
                }
                TURN -> {
                    if (animTrack.isComplete()) {
                        this.enterState(WALK)
                    }
                }
            }
        }

        companion object {
            /**
             * Direction reuses the value 2 for LEFT, so LEFT compares against direction, not
             * against the state ids.
             */
            const val RANDOM_ROUTE = 4
            const val WALK = 1
            const val TURN = 3
            const val TURN_2 = 2
            const val LEFT = 2
        }
    }

}
