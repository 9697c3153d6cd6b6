package elrolin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import app.scene.registry.TownLandscapeFactory
import testutil.givePreloadedArt
import testutil.placeLocation
import testutil.runToFinish
import testutil.showMoment
import testutil.streetActorsTree
import testutil.testLandscapeContext
import testutil.testRenderer
import testutil.testStage
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.car.Car
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class TownStreetLifeTest {
    @Test
    fun carsComeOutAndDriveAlongTheirLanesAsTheTickerRuns() {
        val server = startLandscapeServer()
        // Men, cats and dogs are built of skeletons; the cars only need the actors' atlas.
        StreetLife.spawnMen = false
        StreetLife.spawnCreatures = false
        val cars = listOf("WvBug", "Fiat500", "Kopeika", "Taxi", "Lorry", "Bus", "Hippobus", "Ambulance", "Rover", "FordBunny").map { it + "Symbol" }
        val decorations = listOf("Pizza", "IceCream", "HotDog", "Bread", "Milk", "Meat", "Post").map { "Lorry$it" } + listOf("HippoFlower", "HippoPacific", "HippoHeart")
        val pieces = listOf("back", "backOverlay2", "body2", "cabin", "cabin2", "checkers", "closed", "color1", "color2", "color3",
            "colorLayer", "colorLorry", "coupe", "flag", "flasher", "kids", "neonLogo", "open", "policeLogo", "roof2", "sport", "spots", "taxi_light")
        // The town is opened as the landscape load does it (init, preload, then into the host);
        // the actors' art is handed to the street life's preload before it runs.
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        // Ten in the morning: the hour asks for a few cars.
        showMoment(context, "2026-06-15T10:00:00Z", null)
        val town = TownLandscapeFactory()
        town.attach(context, LandscapeInfo(NativeLandscapeIds.TOWN).also { it.manifest = LandscapeManifest() })
        val tree = streetActorsTree(renderer, cars + decorations, listOf("HeadLight", "BeaconLight_Lamp", "BeaconLight_Ray"), pieces)
        givePreloadedArt(town.getStreetLife(), renderer, tree, ArmatureFactoryRegistry(tree))
        runToFinish(town.createPreloadTask())
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(1000f, 600f)
        host.landscape = town
        val streetLife = town.getStreetLife()
        // The season book shows its parts once its season art arrives (not in the tree either): its
        // display root is put on stage as the book does, with only the street's café tables in it,
        // and the street life alone attaches there.
        fun node(name: String, vararg children: DisplayObjectContainer) =
            DisplayObjectContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }
        val book = streetLife.parent as SpriteTreeSeasonBook
        val root = node("root")
        (book.requireDob() as DisplayObjectContainer).addChild(root)
        book.setContainer(root)
        root.addChild(node("streetLife", node("cafe", node("table1", node("vase")), node("table2", node("vase")))))
        streetLife.attach()
        assertTrue(streetLife.isAttached)
        context.setPlay(true)

        // The street life fills the town with the hour's cars at once, each on a lane of a car street.
        val lanes = streetLife.carStreetIndices.flatMap { (streetLife.roads[it] as CarStreet).lanes.toList() }
        val first = streetLife.container.children.filterIsInstance<Car>()
        assertTrue(first.isNotEmpty())
        for (car in first) {
            val lane = car.lane!!
            assertTrue(lane in lanes)
            assertTrue(car in lane.street.actors)
            assertTrue(car.worldZ >= minOf(lane.z1, lane.z2) && car.worldZ <= maxOf(lane.z1, lane.z2))
        }
        val startX = first.associateWith { it.screenX }

        val ticker = context.renderer.ticker
        var time = ticker.time
        repeat(100) { time += 50; ticker.tick(time) }
        // Five seconds on, each car still in town has driven in its lane's direction.
        for (car in first.filter { it.parent != null }) {
            val moved = car.screenX - startX.getValue(car)
            assertTrue(if (car.direction == 2) moved > 0 else moved < 0)
        }
        // New cars keep coming from the town's ends as the old ones leave.
        repeat(1200) { time += 50; ticker.tick(time) }
        val later = streetLife.container.children.filterIsInstance<Car>()
        assertTrue(later.any { it !in first })
        assertEquals(later.size, streetLife.carStreetIndices.sumOf { streetLife.roads[it].actors.count { a -> a is Car } })
        StreetLife.spawnMen = true
        StreetLife.spawnCreatures = true
        stopLandscapeServer(server)
    }
}
