/*
 * Checks that the houses group turns each house's light_mc on or off according to the shown
 * moment. A resident who has gone to bed has a dark window. The tower is lit on a Saturday night
 * but not on a Friday. The test builds a display tree of named house clips by hand. It uses a
 * minimal landscape whose single part returns that tree as its display object, with HousesGroup
 * attached under that part. The first moment is shown before the landscape is attached. A later
 * moment change updates the lights of the group that is already attached.
 */
package app.village

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.placeLocation
import testutil.testStage
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class VillageHousesTest {
    /**
     * Shared between house(), which adds clips to it, and the landscape, which uses it as its
     * part's display object. It must be assigned before house() is first called.
     */
    private lateinit var tree: DisplayObjectContainer

    /**
     * The village's houses over a display tree of their own, as the season book would give them.
     */
    private class HousesLandscape(private val tree: DisplayObjectContainer) : Landscape() {
        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            // The part returns the hand-built tree as its display object, so HousesGroup, added as
            // its child, acts on these clips.
            val part = object : LandscapePart("village_mc") {
                override fun doCreateDob(): DisplayObject = tree
            }
            part.add(HousesGroup())
            view.landscapeDisplay.add(part)
        }
    }

    private fun house(n: Int): DisplayObjectContainer {
        val house = DisplayObjectContainer()
        // Each clip is named house<n>_mc and holds a body_mc and a light_mc child. Houses 4 and 7
        // are created but never checked.
        house.name = "house${n}_mc"
        for (name in arrayOf("body_mc", "light_mc")) {
            val child = DisplayObject()
            child.name = name
            house.addChild(child)
        }
        tree.addChild(house)
        return house
    }

    /**
     * A house counts as lit when its light_mc child is visible.
     */
    private fun light(house: DisplayObjectContainer) = house.getChildByName("light_mc").isVisible

    @Test
    fun windowsFollowTheResidentsNightsAndTheTowerLightsOnWeekends() {
        registerMainThread()
        tree = DisplayObjectContainer()
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val muller = house(1)
        val tower = house(5)
        val ivanovs = house(6)
        house(4)
        house(7)
        // Saturday, 23:00: Müller went to bed at 22, the Ivanovs stay up till 1:15.
        showMoment(context, "2026-01-17T23:00:00Z", null)
        val info = LandscapeInfo("com.yowindow.village")
        info.manifest = LandscapeManifest()
        val landscape = HousesLandscape(tree)
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)

        assertFalse(light(muller))
        assertTrue(light(ivanovs))
        assertTrue(light(tower))

        // Friday night the tower stays dark.
        showMoment(context, "2026-01-16T23:00:00Z", null)
        // Moving the moment back a day, after the landscape is attached, is enough to turn the
        // tower off. The Ivanovs' light stays on because 23:00 is still before their 1:15.
        assertFalse(light(tower))
        assertTrue(light(ivanovs))
    }
}
