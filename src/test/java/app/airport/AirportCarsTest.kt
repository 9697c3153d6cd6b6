/*
 * Builds an airport landscape by hand over a small season tree, with no planes, and checks its
 * runway cars. The tree holds the runway image, the ground node, a car symbol and the beacon lamp
 * and ray symbols. RunwayLandscape hangs the AirportPart under a part that takes its display
 * objects from that tree. The test checks that each car on the runway carries one beacon. It then
 * plays the landscape and ticks the renderer, and checks that every car has moved.
 */
package app.airport

import airport.AirportPart
import airport.CarsPart
import airport.RunwayBeaconPart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import testutil.image
import testutil.node
import testutil.placeLocation
import testutil.registerMainThread
import testutil.seasonTree
import testutil.testLandscapeContext
import testutil.testRenderer
import testutil.testStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class AirportCarsTest {
    /**
     * The airport over a season tree of its own, whose symbols the parts build from.
     */
    private class RunwayLandscape(private val tree: SpriteTree, val airport: AirportPart) : Landscape() {
        /**
         * Sets a LandscapeView and a "book" part. The book's own display object is the tree's
         * root, and each keyed object comes from tree.getDisplayObject. The airport is added under
         * the book, so the airport's parts look up their symbols from that tree.
         */
        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            val book = object : LandscapePart("book") {
                override fun doCreateDob(): DisplayObject = tree.getRoot()!!
                override fun buildDobForKeyOrNull(key: String) = tree.getDisplayObject(key)
            }
            book.add(airport)
            view.landscapeDisplay.add(book)
        }
    }

    @Test
    fun beaconCarsDriveAlongTheRunwayWhilePlaying() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        // The car and the two beacon images are marked as symbols. The runway image and the ground
        // node are not.
        val tree = seasonTree(renderer, image("runaway_mc"), node("ground_mc"),
            node("RunawayCar", image("body"), symbol = true),
            image("BeaconLight_Lamp", symbol = true), image("BeaconLight_Ray", symbol = true))
        val info = LandscapeInfo("com.yowindow.airport")
        // The runway runs across the land's width.
        info.manifest = LandscapeManifest().apply { defaultView.width = 1000; defaultView.height = 600 }
        val airport = AirportPart()
        // The planes wait for their own atlas; the runway's cars are tested here.
        airport.remove(airport.planesPart)
        val landscape = RunwayLandscape(tree, airport)
        // The landscape is attached to the context and the info, added to the stage and given the
        // 1000 × 600 view size before attachLandscape(info) runs.
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)

        // One or two cars are on the runway at the start, each with its beacon on the roof.
        val cars = airport.children.filterIsInstance<CarsPart>().single()
        val onRunway = cars.children.filterIsInstance<RunwayBeaconPart>()
        assertTrue(onRunway.size in 1..2)
        // Each car's actor has exactly one child named beaconLight_mc.
        onRunway.forEach { car -> assertEquals(1, car.actor.children.count { it.name == "beaconLight_mc" }) }
        // Both the landscape and the context are set to play before the ticks.
        landscape.setPlay(true)
        context.setPlay(true)
        val start = onRunway.map { it.actor.getWorldX() }
        var time = 1000L
        // There are 30 ticks of 33 ms each, running from time 1033 to 1990, about one second of
        // play.
        repeat(30) {
            time += 33
            renderer.ticker.tick(time)
        }
        // The test checks only that each car's world x changed, not which way it moved.
        onRunway.forEachIndexed { i, car -> assertNotEquals(start[i], car.actor.getWorldX()) }
    }
}
