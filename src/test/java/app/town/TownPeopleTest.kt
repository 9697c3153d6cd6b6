package app.town

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.script.Script
import elrolin.TownLandscape
import testutil.Frames
import testutil.Motion
import testutil.attachShopHouse
import testutil.openTownStreetLife
import testutil.withQuietStreets
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.ManCafeScript
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Girl
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.StreetDoorScript

@RunWith(RobolectricTestRunner::class)
class TownPeopleTest {
    @Test
    fun eachKindOfWalkerWalksHisStreetSwingingHisLegsAndLeavesItAtItsEnd() {
        // Only the people's skeletons are made here: the street life spawns nobody by itself.
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife(men = true)
            context.setPlay(true)
            val men = streetLife.menController
            // one run of frames for all the walkers, so time only goes on
            val frames = Frames(context.renderer.ticker)
            val kinds = mapOf("gentleman" to Gentleman::class, "woman" to Woman::class, "boy" to Boy::class, "girl" to Girl::class)
            for ((name, kind) in kinds) {
                // The men controller makes each kind, dressed by its own body, and routes it from one end
                // of a street to the other.
                val man = men.factory.createMan(name)
                assertTrue(kind.isInstance(man))
                man.randomise()
                // The children walk with their own step.
                if (man is Boy || man is Girl) assertEquals(name, 15.6f / man.vectorScale, man.animationXSpeed, 1e-5f)
                val street = men.randomiseStreet()
                man.runScript(ManRouteScript(man, men.router.buildRoute(men.randomiseStreetEntrance(street, 1), men.randomiseStreetEntrance(street, 2))))
                assertTrue(streetLife.isChild(man))
                assertEquals(2, man.direction)
                assertEquals("Profile", man.body.requireCurrentArmature().name)
                val leg = man.body.requireCurrentArmature().findBone("LegLeft")
                assertTrue(leg.display != null)

                // Over the ticks the walker goes to the right, legs swinging, until leaving the street at x2.
                val xs = ArrayList<Float>()
                val legAngles = HashSet<Float>()
                while (!man.isDisposed && xs.size < 4000) {
                    frames.next()
                    xs.add(man.screenX)
                    legAngles.add(leg.rotation)
                }
                assertTrue(name, xs.size > 20)
                assertTrue(name, xs.zipWithNext().all { (a, b) -> b >= a } && xs.last() > xs.first())
                // The walker came in at x1 and left within a tick's step of x2, the street's end.
                val step = xs.zipWithNext().maxOf { (a, b) -> b - a }
                assertTrue(name, xs.first() - step <= street.x1 && xs.last() + step > street.x2)
                assertTrue(name, legAngles.size > 4 && legAngles.any { it > 0.2f } && legAngles.any { it < -0.2f })
                assertTrue(name, man.isDisposed)
                assertFalse(name, streetLife.container.children.contains(man) || street.actors.contains(man))
            }
        }
    }

    @Test
    fun aGentlemanRoutedToTheCafeSitsAtHisTableAndGetsUpWhenHisStayIsOver() {
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife(men = true)
            context.setPlay(true)
            // At ten in the morning the café is open; its chairs are the street life's locations.
            val cafe = checkNotNull(streetLife.cafe)
            assertTrue(cafe.isOpen && cafe.isGoodWeather())
            val chair = streetLife.getLocation("chair2") as CafeChairLocation
            val street = chair.road as Street

            // While fewer sit there than its hour asks (at ten one of its three chairs), the men
            // controller sends a walker's route to a free chair of the café.
            val men = streetLife.menController
            val walker = men.factory.createMan("woman")
            assertTrue(men.randomiseRouteFinish(walker, men.randomiseStreetEntrance(street, 1)) is CafeChairLocation)

            // The router takes a gentleman from the start of the café's street to the chair.
            val man = men.factory.createMan("gentleman")
            man.randomise()
            man.runScript(ManRouteScript(man, men.router.buildRoute(men.randomiseStreetEntrance(street, 1), chair)))
            val frames = Frames(context.renderer.ticker)
            // He walks in to the chair and takes the seat at the table, holding the chair.
            assertTrue(frames.until(2000) { chair.man === man } < 2000)
            assertTrue(chair.isBusy())
            assertTrue(man.script is ManCafeScript)
            assertEquals("Sit", man.body.requireCurrentArmature().name)
            assertEquals(chair.seatX, man.screenX, 0.01f)
            assertEquals(chair.seatY, man.screenY, 0.01f)
            // With him seated the café has its guest for the hour: walkers go on elsewhere.
            assertTrue((1..20).none { men.randomiseRouteFinish(walker, men.randomiseStreetEntrance(street, 1)) is CafeChairLocation })

            // He stays 30 to 60 s (finishing a sip), then gets up and walks out to the street's edge in
            // front of the chair, which is free again.
            val stay = frames.until(1400) { chair.man == null } * 50
            assertTrue("stayed $stay ms", stay in 30000..65000)
            assertTrue(chair.isBusy())
            assertTrue(frames.until(400) { !chair.isBusy() } < 400)
            assertEquals(chair.x, man.worldX, 0.01f)
            assertEquals(street.z1, man.worldZ, 0.01f)
            // From there his route goes on (to a street end, or to a shop's door).
            assertTrue(streetLife.isChild(man) && (man.script is ManRouteScript || man.script is StreetDoorScript))
        }
    }

    @Test
    fun aGentlemanRoutedToTheShopDoorWalksInThroughItAndIsGone() {
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife(men = true)
            context.setPlay(true)
            // The pizza shop's house (its art made in code) stands by the street; its door is an entrance.
            val shop = (streetLife.landscape as TownLandscape).parts().pizza
            attachShopHouse(streetLife, shop, "pizza")
            val location = streetLife.getLocation("pizza") as StreetDoorLocation
            assertTrue(shop.door.isAttached && location in streetLife.entranceLocations)

            // The router takes a gentleman from further along the street to the shop's door.
            val men = streetLife.menController
            val man = men.factory.createMan("gentleman")
            man.randomise()
            val street = location.road as Street
            val along = StreetLocation().also { it.road = street; it.x = location.x - 80; it.z = street.z1; it.direction = 2 }
            man.runScript(ManRouteScript(man, men.router.buildRoute(along, location)))
            // He walks along the street to the front of it, then up to it, facing away: the door
            // opens and is taken.
            val frames = Frames(context.renderer.ticker)
            frames.until(2000) { shop.door.isOpened }
            assertEquals(location.x, man.worldX, 2f)
            assertEquals("Back", man.body.requireCurrentArmature().name)
            assertTrue(shop.door.isOpened && location.isBusy())

            var inDoor = false
            var n = 0
            while (!man.isDisposed && n++ < 2000) {
                inDoor = inDoor || man.parent === shop.door.currentMc
                frames.next()
            }
            // He passed into the door's clip, then was gone; the door is closed and free again.
            assertTrue(inDoor && man.isDisposed)
            assertFalse(streetLife.isChild(man) || shop.door.isOpened || location.isBusy() || shop.door.isBusy)

            // Taken off the street and put back, the door still opens to a tap.
            shop.detach()
            shop.attach()
            shop.door.currentMc.getOnMotion().dispatch(Motion(0, 0f, 0f))
            shop.door.currentMc.getOnMotion().dispatch(Motion(1, 0f, 0f))
            assertTrue(shop.door.isOpened)

            // A man whose way in is called off on the way to the door is let go: no longer a threat
            // to the traffic, and he can be dragged again.
            val other = men.factory.createMan("gentleman")
            other.randomise()
            other.runScript(ManRouteScript(other, men.router.buildRoute(along, location)))
            frames.until(2000) { !other.canDragUp }
            assertTrue(other.bigThreat)
            other.runScript(object : Script() {})
            assertFalse(other.bigThreat || !other.canDragUp)
        }
    }
}
