package app.station

import app.scene.registry.StationFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rand.Random2
import rand.RandomSource
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.task.TaskBase
import testutil.Frames
import testutil.withQuietStreets
import testutil.givePreloadedArt
import testutil.manSkeleton
import testutil.placeLocation
import testutil.preloadAndHost
import testutil.showMoment
import testutil.streetActorsTree
import testutil.testLandscapeContext
import testutil.testRenderer
import testutil.testStage
import yo.lib.gl.town.bench.ManBenchScript
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class StationStreetLifeTest {
    private fun set(owner: Class<*>, target: Any, name: String, value: Any) =
        owner.getDeclaredField(name).also { it.isAccessible = true }.set(target, value)

    /**
     * Opens the station at ten in the morning with the art that is not in the tree made in code: one
     * atlas (the diesel locomotive, its headlight, a carriage with its doorways, walls and glass, and
     * the people's nodes) and the gentleman's, woman's, boy's and girl's skeletons ([manSkeleton]),
     * whose "Sit" armature the engineer and the passengers take. The street life's and the trains'
     * preloads end with them; the season art is missing too, so the street life (without its parts)
     * and the trains are attached into a root put on stage as the season book does when its art arrives.
     */
    private fun openStation(): Pair<StationLandscape, LandscapeHost> {
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        showMoment(context, "2026-06-15T10:00:00Z", null)
        val station = StationFactory()
        // The station's picture is 1280 wide (its street runs to vector x 1200, at a vector scale of 1.07).
        station.attach(context, LandscapeInfo(NativeLandscapeIds.STATION).also {
            it.manifest = LandscapeManifest().apply { defaultView.width = 1280; defaultView.height = 1280 } })
        val people = listOf("gentleman", "woman", "boy", "girl").associateWith { manSkeleton(it) }
        val pieces = listOf("color1", "color2", "top", "glass", "leftDoorway", "rightDoorway", "wall", "label", "backGlass", "backWall")
        val tree = streetActorsTree(renderer, listOf("DieselLocomotive", "Carriage"), listOf("HeadLight"), pieces, extra = people.values.flatMap { it.second })
        val armatures = ArmatureFactoryRegistry(tree)
        people.forEach { (name, skeleton) -> armatures.registerSkeletonData(name, skeleton.first) }
        givePreloadedArt(station.streetLife, renderer, tree, armatures)
        val trainsPreload = station.trainsPart.requestCompositePreloadTask() as TrainCollectionLoadTask
        set(TrainCollectionLoadTask::class.java, trainsPreload, "spriteTreeLoadTask", object : PixiRendererTask(renderer) {}.also { it.spriteTree = tree })
        set(TrainCollectionLoadTask::class.java, trainsPreload, "armatureFactoryCollectionLoadTask",
            ArmatureFactoryCollectionLoadTask("train_collection").also { it.result = ArmatureFactoryRegistry(tree) })
        set(TaskBase::class.java, trainsPreload, "isInitialized", true)
        val host = preloadAndHost(station, context, stage, station.streetLife.parent as SpriteTreeSeasonBook,
            listOf("streetLife", "trains").map { name -> DisplayObjectContainer().also { it.name = name } })
        // The street's houses, benches, lanterns and decorations are season art: once the street has
        // started (and made them), they stay out.
        LandscapePart::class.java.getDeclaredMethod("startShallow").also { it.isAccessible = true }.invoke(station.streetLife)
        station.streetLife.children.forEach { it.visible = false }
        station.streetLife.attach()
        station.trainsPart.attach()
        return Pair(station, host)
    }

    /** A train that passed: its x at each tick, the most people seen walking in the street at once, and [boarded]. */
    private class Pass(val train: Train, val xs: List<Float>, val walkers: Int, val boarded: Boolean?)

    /**
     * Sends a train out of the tunnel by the part's own spawn (Random2 seeded by [seed]) and runs 50 ms
     * ticks until the part has let it go, with a passenger waiting in the platform's first wait area
     * (the street spawns nobody by itself here). Whether the waiting passenger was gone (boarded) at
     * the tick the train stopped, null when it did not stop.
     */
    private fun passTrain(seed: Long): Pass {
        withQuietStreets {
            val (station, host) = openStation()
            host.context.setPlay(true)
            val part = station.trainsPart
            val ticker = host.context.renderer.ticker
            ticker.tick(0)
            val frames = Frames(ticker, 0)
            val men = checkNotNull(station.streetLife.menController)
            val waiting = men.factory.createForType(ClassicManFactory.TYPE_PASSENGER).also { it.randomise() }
            val spot = station.streetLife.waitAreas[0].randomizeSpawnLocation()
            waiting.selectStreetLocation(spot)
            waiting.runScript(spot.createEnterScript(waiting))
            val trains = part.javaClass.getDeclaredField("trains").also { it.isAccessible = true }.get(part) as List<*>
            (Random2.defaultImpl as RandomSource).random.setSeed(seed)
            part.javaClass.getDeclaredMethod("spawn", Boolean::class.java).also { it.isAccessible = true }.invoke(part, true)
            // The train is on stage, its diesel locomotive first with the engineer seated in the cab.
            val train = trains.single() as Train
            val loco = train.vans.first() as DieselLocomotive
            val engineer = loco.container.getChildAt(0) as Man
            assertTrue(train.stage != null && engineer.name == "engineer" && engineer.body.requireCurrentArmature().name == "Sit")
            val xs = ArrayList<Float>()
            var walkers = 0
            var boarded: Boolean? = null
            while (train in trains && xs.size < 10000) {
                xs.add(train.getWorldX())
                walkers = maxOf(walkers, station.streetLife.container.children.count { it is Man && it !== waiting })
                frames.next()
                if (boarded == null && train.state == 1) boarded = waiting.isDisposed
            }
            // Once gone, it is disposed and off the stage.
            assertTrue(train.isDisposed && train.parent == null && trains.isEmpty())
            return Pass(train, xs, walkers, boarded)
        }
    }

    @Test
    fun aGoodsTrainComesOutOfTheTunnelCrossesTheStationAndIsRemovedOnceItHasLeft() {
        // Seeds whose first draw (0.73 of the part's 0.6 chance of a passenger train) make goods trains;
        // the way each heads comes of later draws.
        for (seed in listOf(0L, 1L)) {
            val pass = passTrain(seed)
            val (train, xs) = Pair(pass.train, pass.xs)
            assertFalse(train is PassengerTrain)
            assertTrue(train.vans.size >= 5 && pass.walkers == 0 && pass.boarded == null)
            val sign = train.getDirectionSign()
            // It comes in at the border on its side and runs on at its speed, without stopping.
            assertEquals(if (sign > 0) train.leftBorderX else train.rightBorderX, xs.first(), 0f)
            assertTrue(xs.zipWithNext().all { (a, b) -> (b - a) * sign > 0 })
            // It leaves when its tail has passed the far border, and not before.
            val x = train.getWorldX()
            if (sign > 0) assertTrue(xs.last() - train.length <= train.rightBorderX && x - train.length > train.rightBorderX)
            else assertTrue(xs.last() + train.length >= train.leftBorderX && x + train.length < train.leftBorderX)
        }
    }

    @Test
    fun aPassengerTrainStopsAtThePlatformTakesOnThoseWaitingLetsItsPassengersOutAndLeaves() {
        // A seed whose first draw (0.36) makes a passenger train.
        val pass = passTrain(12345L)
        val (train, xs) = Pair(pass.train, pass.xs)
        assertTrue(train is PassengerTrain)
        // The diesel locomotive draws two to four carriages, seated passengers in them.
        val carriages = train.vans.drop(1)
        assertTrue(carriages.size in 2..4 && carriages.all { it is Carriage })
        val sign = train.getDirectionSign()
        assertEquals(if (sign > 0) train.leftBorderX else train.rightBorderX, xs.first(), 0f)
        // It brakes to stand at the platform a while, never past it, then goes on and leaves.
        assertTrue(xs.zipWithNext().all { (a, b) -> (b - a) * sign >= 0 })
        assertTrue(xs.count { it == train.stopX } > 20)
        assertTrue((xs.last() - train.stopX) * sign > 0)
        // As it stops, the passenger waiting on the platform boards, and its passengers walk off into
        // the station's street.
        assertEquals(true, pass.boarded)
        assertTrue("walkers ${pass.walkers}", pass.walkers > 0)
    }

    @Test
    fun aManRoutedToABenchSitsOnItAndWalksOnWhenHisTimeIsUp() {
        withQuietStreets {
            val (station, host) = openStation()
            host.context.setPlay(true)
            // The benches' art is made here; the second bench takes sitters in any weather.
            val street = station.streetLife
            for (i in 1..4) street.container.addChild(DisplayObjectContainer().also { it.name = "bench$i"; it.addChild(DisplayObjectContainer()) })
            val bench = street.children.filterIsInstance<StreetBenchPart>().first { !it.goodWeatherOnly }
            bench.detach()
            bench.attach()
            assertTrue(bench.isGoodCondition())

            // A gentleman gets a seat on it and is routed there from the street's end.
            val men = checkNotNull(street.menController)
            val man = men.factory.createMan("gentleman")
            man.randomise()
            val seatLocation = checkNotNull(bench.randomizeEntranceLocation(man))
            val seat = seatLocation.seat
            man.runScript(ManRouteScript(man, men.router.buildRoute(men.randomiseStreetEntrance(street.roads[0] as Street, 1), seatLocation)))
            val frames = Frames(host.context.renderer.ticker)
            // He walks to the seat and sits on it, facing the street.
            assertTrue(frames.until(4000) { man.manBody.currentArmature?.name == "SitFront" } < 4000)
            assertTrue(man.script is ManBenchScript && seat.occupied && seat.man === man)
            assertEquals(seat.x, man.worldX, 0.01f)
            assertEquals(bench.z, man.worldZ, 0.01f)

            // After 10 to 60 s he stands up, the seat is free again, and he walks on along his route.
            val stay = frames.until(1400) { seat.man == null } * 50
            assertTrue("stayed $stay ms", stay in 10000..61000)
            assertFalse(seat.occupied)
            assertTrue(man.script is ManRouteScript && !man.isDisposed)
        }
    }

    @Test
    fun theFirstBenchTakesSittersOnlyAtNight() {
        withQuietStreets {
            val (station, host) = openStation()
            val street = station.streetLife
            // the first bench is the one kept for good weather; at ten in the morning it is not offered
            val bench1 = street.children.filterIsInstance<StreetBenchPart>().first { it.goodWeatherOnly }
            assertFalse(street.haveBench(bench1))
            showMoment(host.context, "2026-06-15T01:00:00Z", null)
            assertTrue(street.haveBench(bench1) && bench1.visible)
            showMoment(host.context, "2026-06-15T12:00:00Z", null)
            assertFalse(street.haveBench(bench1) || bench1.visible)
        }
    }
}
