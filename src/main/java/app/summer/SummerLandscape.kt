/*
 * Builds a summer landscape. doInit creates the view, a season book forced to summer, a wind
 * model, a hand-laid route graph and the parts drawn in it. onBeforeAttach installs a projector,
 * and onAttached draws the route graph as debug markers. The ManPart named life both walks a
 * character over the route graph and parents the balloons, ground, tree, house, fences and pond.
 * The wind model is created in doInit, follows the play state through doPlayChange and is disposed
 * with the landscape, so a call before doInit hits an uninitialized lateinit property.
 */
package app.summer

import airplane.AirplaneSpawner
import balloon.BalloonsPart
import app.bridge.FloatRange
import app.route.RouteMap
import wind.WindModel
import projection.Projector
import particles.Vector2
import rs.lib.mp.pixi.CircleRenderable
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ThickLine
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeProduct
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.GrassField
import yo.lib.mp.gl.landscape.parts.CrowFlock
import yo.lib.mp.gl.landscape.parts.SeasonalGround
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class SummerLandscape: LandscapeProduct() {

    lateinit var foregroundPart: GrassField
    lateinit var balloons: BalloonsPart
    private lateinit var windModel: WindModel
    lateinit var life: ManPart

    companion object {
    }

    /**
     * Draws each route node as a translucent white circle placed in world space, and each edge as
     * a thin line whose endpoints are projected to the screen at height 0.
     */
    private fun addDebugGraphics(container: DisplayObjectContainer) {
        val route = requireRouteMap()
        // Looks nodes up by index from 0 to nodeCount - 1, so node ids must run contiguously from
        // 0. The nine ids, 0 to 8, added in doInit meet this.
        for (i in 0 until route.nodeCount) {
            val node = checkNotNull(route.getNode(i))
            val coords = node.position
            val sphere = CircleRenderable()
            sphere.setColor(0xffffff)
            sphere.setAlpha(0.4f)
            sphere.radius = 10f
            val ball = LandscapeActor(requiredView, sphere)
            ball.name = "debug_node"
            ball.isZOrderUpdateEnabled = true
            ball.setWorldX(coords.x)
            ball.setWorldY(0f)
            // Route positions are 2D: x maps to world X and y to world Z, with the marker on the
            // ground at world Y 0.
            ball.setWorldZ(coords.y)
            container.addChild(ball)
        }
        for (i in 0 until route.edgeCount) {
            val edge = checkNotNull(route.getEdge(i))
            val from = checkNotNull(route.getNode(edge.from)).position
            val to = checkNotNull(route.getNode(edge.to)).position
            val line = ThickLine()
            line.setColor(0xffffff)
            line.setAlpha(0.2f)
            // Edge endpoints are projected once, when the line is built, unlike the node markers,
            // which keep world coordinates.
            line.startPoint = Vector2(projector.projectX(from.x, from.y), projector.projectY(0f, from.y))
            line.endPoint = Vector2(projector.projectX(to.x, to.y), projector.projectY(0f, to.y))
            line.thickness = 1f
            val actor = LandscapeActor(requiredView, line)
            actor.name = "debug_edge"
            container.addChild(actor)
        }
    }

    override fun doDispose() {
        // The wind model is released before the parent disposes of the rest.
        windModel.dispose()
        super.doDispose()
    }

    override fun doInit() {

        val view = LandscapeView(this)
        view.setVectorOffset(30f, 18f)

        view.setMinDistance(1f)
        view.setMaxDistance(600f)
        this.setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.setSeasonOverride("summer")
        view.landscapeDisplay.add(seasonBook)

        windModel = WindModel()
        windModel.setContext(this.context)
        windModel.setPlay(this.isPlay())

        val sky = SummerSky()
        sky.distance = 2000f
        seasonBook.add(sky)

        // Nodes are added out of id order; connect refers to them by the ids given here.
        val nav = RouteMap()
        nav.addNode(5, Vector2(156f, 338f))
        nav.addNode(0, Vector2(465f, 326f))
        nav.addNode(1, Vector2(772f, 323f))
        nav.addNode(6, Vector2(1084f, 356f))
        nav.addNode(2, Vector2(421f, 466f))
        nav.addNode(3, Vector2(752f, 498f))
        nav.addNode(4, Vector2(847f, 399f))
        nav.addNode(8, Vector2(-54f, 644f))
        nav.addNode(7, Vector2(241f, 630f))
        // These nine edges link every node into one connected graph: 5-0-1-6 along the back, the
        // loop 0-2-3-4-1, and 8-7-2 at the front left. A path therefore exists between any two
        // nodes.
        nav.connect(0, 1)
        nav.connect(0, 2)
        nav.connect(2, 3)
        nav.connect(3, 4)
        nav.connect(4, 1)
        nav.connect(5, 0)
        nav.connect(1, 6)
        nav.connect(7, 8)
        nav.connect(7, 2)
        this.setRouteMap(nav)

        // Several parts below are added to life rather than to the season book, so they sit in its
        // subtree.
        life = ManPart("life", nav)
        life.parallaxDistance = 600f
        seasonBook.add(life)

        val birds = CrowFlock(600f, "birds", "ground")
        birds.birdName = "crow"
        birds.setVectorHeight(125f)
        birds.distance = 900f
        seasonBook.add(birds)

        val balloons = BalloonsPart("balloons", "ground")
        // Spawn X scales with the view; with vectorScale 2, balloons start at 1344.
        balloons.setSpawnX(672*view.vectorScale)
        balloons.distance = 1400f
        life.add(balloons)
        this.balloons = balloons

        val ground = SeasonalGround("ground", 50f, 1000f)
        ground.snowEnabled = true
        ground.distance = 1000f
        life.add(ground)

        val tree = TappableMaterialPart("tree", 600f)
        tree.distance = 400f
        life.add(tree)

        val house = TappableMaterialPart("house", 700f)
        house.distance = 400f
        life.add(house)

        val fenceFront = TappableMaterialPart("fenceFront", 700f)
        fenceFront.distance = 400f
        life.add(fenceFront)

        val fenceBack = TappableMaterialPart("fenceBack", 700f)
        fenceBack.distance = 400f
        life.add(fenceBack)

        val pond = TappableMaterialPart("pond", 700f)
        pond.distance = 400f
        life.add(pond)

        val foreground = GrassField("foreground")
        // The foreground goes straight into landscapeDisplay rather than the season book, so it
        // sets its own summer override.
        foreground.setLightLevel(-160f)
        foreground.assetRootOverride = "landscape/foreground/burdocks"
        foreground.parallaxDistance = 300f
        foreground.setSeasonOverride("summer")
        view.landscapeDisplay.add(foreground)
        this.foregroundPart = foreground

        val component = AirplaneSpawner()
        // Airplanes spawn at heights 500 to 628 and distances 1200 to 2000.
        component.heightRange = FloatRange(500f, 628f)
        component.distanceRange = FloatRange(1200f, 2000f)
        seasonBook.add(component)

    }

    override fun doPlayChange(value: Boolean) {
        windModel.setPlay(value)
    }

    override fun onAttached() {
        super.onAttached()

        // The debug markers go into life's container, beside the walking character, instead of
        // into a separate layer.
        this.addDebugGraphics(life.container)
    }

    override fun onBeforeAttach() {
        super.onBeforeAttach()
        val view = this.requiredView
        val proj = Projector()
        // Offset and camera Z scale with vectorScale, while near and far stay fixed. For example,
        // vectorScale 2 gives offset X -200 and camera Z 1480.
        proj.setOffsetX(-100*view.vectorScale)
        proj.setCenterX(view.landWidth/2f)
        proj.setCameraZ(740*view.vectorScale)
        proj.setNear(300f)
        proj.setFar(400f)
        view.projector = proj
    }


}
