package app.airport

import airport.Plane
import airport.PlanesPart
import android.os.Looper
import app.scene.registry.AirportFactory
import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectTask
import locator.PathLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.TaskBase
import testutil.image
import testutil.node
import testutil.openOnStage
import testutil.showSeasonTree
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AirportPlanesTest {
    // The part's own random spawner is off: only the plane sent here flies.
    @Before fun noSpawner() = set(PlanesPart::class.java, null, "disabled", true)
    @After fun spawner() = set(PlanesPart::class.java, null, "disabled", false)

    private fun set(owner: Class<*>, target: Any?, name: String, value: Any) =
        owner.getDeclaredField(name).also { it.isAccessible = true }.set(target, value)

    /** A plane model of the planes' atlas: its body, lights and, for the skinned model, the airline skins. */
    private fun model(name: String, vararg skins: MpFbDisplayObject) = node(name, image("body_mc"), image("top"), image("topLight_mc"),
        node("tailSpot_mc", image("light_mc"), image("mask_mc")), image("cabinLight_mc"), image("closeWingLight_mc"), *skins, symbol = true)

    /**
     * The planes' preload ends as if planes.png and planes.bin had loaded from the landscape's folder
     * (they are not in the tree): its atlas is built of the texture and the tree made here.
     */
    private fun givePlanesArt(planes: PlanesPart, texture: PixiTexture) {
        val skinNodes = listOf("elParaguas", "blablaAir", "repaJet", "coronaAir", "fairAir", "fairAir2", "oFloat", "gotHigh",
            "hotWings", "untitled", "airAsia").map { node(it, image("tailPaint"), node("tailLabel", image("label")), image("turbine")) }
        val models = listOf(model("FantasyAerobus", *skinNodes.toTypedArray())) + listOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1").map { model(it) }
        val preload = planes.requestCompositePreloadTask() as SpriteTreeDiskLoadTask
        val treeTask = MpFbDisplayObjectTask(PathLocator("planes.bin"), "FbDisplayObject")
        set(MpFbDisplayObjectTask::class.java, treeTask, "result", MpFbDisplayObject(children = models))
        set(SpriteTreeDiskLoadTask::class.java, preload, "dobTreeTask", treeTask)
        set(SpriteTreeDiskLoadTask::class.java, preload, "textureLoadTask", object : DisplayNode() {}.also { it.container = texture })
        set(TaskBase::class.java, preload, "isInitialized", true)
    }

    /**
     * Opens the airport on a stage (testutil's openOnStage) with the given weather, its planes given
     * their atlas before the preload, hands it its season art (the runway, the ground
     * line and the beacon cars) as the season book does when it arrives, and plays it.
     */
    private fun openAirport(weatherJson: String?): Pair<AirportLandscape, LandscapeHost> {
        val airport = AirportFactory()
        val host = openOnStage(airport, "com.yowindow.airport", weatherJson) { renderer ->
            givePlanesArt(airport.airport.planesPart, PixiTexture(renderer.textureManager, 0).also { renderer.textureManager.textures.add(it) })
        }
        showSeasonTree(airport.airport.parent as SpriteTreeSeasonBook, image("runaway_mc"), node("ground_mc"),
            node("RunawayCar", image("body"), symbol = true), image("BeaconLight_Lamp", symbol = true), image("BeaconLight_Ray", symbol = true))
        host.setContentPlay(true)
        return Pair(airport, host)
    }

    /**
     * Opens the airport in [weatherJson], sends a plane off its runway and flies it until the takeoff
     * ends (it turns its climb by a fixed angle a tick of its timer). The plane and its track.
     */
    private fun takeOff(weatherJson: String?): Pair<Plane, List<Pair<Float, Float>>> {
        val server = startLandscapeServer()
        val (airport, host) = openAirport(weatherJson)
        val planes = airport.airport.planesPart
        assertTrue(planes.isAttached && planes.atlas != null)
        planes.triggerTakeOff()
        val plane = planes.takeOffMc.children.last() as Plane
        val actor = plane.actor
        assertTrue(plane.isAttached && actor.parent === planes.container)
        val track = ArrayList<Pair<Float, Float>>()
        fly(host) {
            track.add(Pair(actor.getWorldX(), actor.getWorldY()))
            plane.isDisposed
        }
        // The finished plane is disposed: out of the part and off the stage.
        assertTrue(plane.isDisposed && plane !in planes.takeOffMc.children && actor.parent == null)
        stopLandscapeServer(server)
        return Pair(plane, track)
    }

    /**
     * Runs the clock until [done] (for at most 30 seconds): 20 ms frames, each a tick of the
     * renderer's ticker and of the plane scripts' 10 ms timers (they read the wall clock).
     */
    private fun fly(host: LandscapeHost, done: () -> Boolean) {
        var time = 0L
        val deadline = System.currentTimeMillis() + 30000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            time += 20
            host.context.renderer.ticker.tick(time)
        }
    }

    /** The plane rolls along the runway, then climbs steadily up the screen while it keeps on going. */
    private fun assertRollsThenClimbs(track: List<Pair<Float, Float>>, forward: (Float, Float) -> Boolean) {
        track.zipWithNext().forEach { (a, b) -> assertTrue(forward(a.first, b.first) || a.first == b.first) }
        val ground = track.first().second
        val rolling = track.takeWhile { it.second == ground }
        assertTrue(rolling.size > 1 && forward(rolling.first().first, rolling.last().first))
        val flying = track.drop(rolling.size).map { it.second }
        assertTrue(flying.isNotEmpty() && flying.zipWithNext().all { (a, b) -> b <= a } && flying.last() < ground)
    }

    @Test
    fun aPlaneTakesOffAlongTheRunwayAndIsGoneOnceItHasFlownAway() {
        val (plane, track) = takeOff(null)
        // Without wind it takes off to the right, from beyond the left edge.
        assertTrue(!plane.actor.isFlipX() && track.first().first < 0)
        assertRollsThenClimbs(track) { a, b -> b > a }
    }

    @Test
    fun inWindThePlaneTakesOffFromTheRightAndFliesLeft() {
        val (plane, track) = takeOff("""{"wind":{"speed":{"value":"8"},"direction":{"value":"90"}}}""")
        // The wind blows toward the right (its signed speed is positive): the plane takes off into it.
        assertTrue(plane.context.getWindSpeed() > 0f && plane.actor.isFlipX() && track.first().first > plane.view.landWidth)
        assertRollsThenClimbs(track) { a, b -> b < a }
    }

    /**
     * A plane flying in (the planes' "w" key) comes down onto the runway and rolls along it. Its
     * landing plays sounds/yolib/landing_full, which is not in the assets, so the test stops on the
     * runway.
     */
    @Test
    fun aPlaneFlyingInComesDownOntoTheRunwayAndRollsOn() {
        val server = startLandscapeServer()
        val (airport, host) = openAirport(null)
        val planes = airport.airport.planesPart
        assertTrue(planes.specialEvent("w"))
        val plane = planes.takeOffMc.children.last() as Plane
        val actor = plane.actor
        val ground = 18f * plane.vectorScale
        assertTrue(actor.getWorldY() < ground && actor.vx > 0)
        fly(host) { actor.getWorldY() >= ground }
        assertEquals(ground, actor.getWorldY(), 0f)
        val touchdown = actor.getWorldX()
        fly(host) { actor.getWorldX() > touchdown + 50f }
        assertTrue(actor.getWorldY() == ground && !plane.isDisposed)
        stopLandscapeServer(server)
    }
}
