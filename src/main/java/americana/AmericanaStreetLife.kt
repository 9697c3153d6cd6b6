/*
 * Sets up a town street scene: the constructor builds a fixed map of car streets, plain streets,
 * two avenues and a grid of intersections, and doStart hands it to initMap. doStart first takes
 * the sprite tree and armature factories from the preload task made in doCreatePreloadTask, so
 * that method must run before doStart. It then registers the doors of a front and a back building
 * row as gate and entrance locations and as stops on the first lane of the car street serving each
 * row, and builds a cafe with two tables. doSpecialEvent maps single-key events to a bench sitter,
 * a walker or new cars. doDispose cancels a preload task still in flight.
 */
package americana

import log.Log2
import rs.lib.mp.script.Script
import app.americana.AmericanaLandscape
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.bench.BenchSeat
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.CafeTable
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLocation

public class AmericanaStreetLife(name: String) : yo.lib.gl.town.street.StreetLife(name) {
	/**
	 * Set by doCreatePreloadTask, read and cleared in doStart; doDispose cancels it only if
	 * doStart never took it.
	 */
	private var actorsPreloadTask: ClassicTownActorsPreloadTask? = null
	lateinit var mapRoads: Array<yo.lib.gl.town.street.Road>
	private val mapIntersections: Array<yo.lib.gl.town.street.Intersection>

	init {
		val streetLaneArray = arrayOf(StreetLane(1, 831f, 831f), StreetLane(2, 800f, 800f))
		val mainStreet = CarStreet(0f, 1200f, 831f, 810f, streetLaneArray)
		val street2 = Street(0f, 1200f, 852f, 860f)
		// the fourth coordinate keeps its default value
		val street3 = Street(0f, 1200f, 975f)

		// The Street and CarStreet constructors receive these coordinates directly; createCafe and
		// sendManWalking work from the same world positions and scale them by vectorScale where
		// they do.
		val streetLaneArray2 = arrayOf(StreetLane(1, 1050f, 1050f), StreetLane(2, 1000f, 1000f))
		val mainStreet2 = CarStreet(0f, 1200f, 1000f, 1070f, streetLaneArray2)
		val street4 = Street(0f, 1200f, 1085f, 1095f)
		// The last two values, 1095 and 860, equal the second values given to street4 and street2.
		val avenue1 = Avenue(403f, 403f, 25f, 30f, 1095f, 860f)
		val avenue2 = Avenue(790f, 790f, 25f, 30f, 1095f, 860f)
		// These positions match the indexes read from streets later: CarStreet is cast at 0 and 3
		// and Street at 1 and 4, so reordering this array breaks those casts.
		mapRoads = arrayOf<yo.lib.gl.town.street.Road>(mainStreet, street2, street3, mainStreet2, street4, avenue1, avenue2)
		// Each pair is passed to initMap together with roads; the last entry completes the
		// (n, 1) row.
		mapIntersections = arrayOf(Intersection(0, 0), Intersection(1, 0), Intersection(2, 0), Intersection(3, 0), Intersection(4, 0), Intersection(0, 1), Intersection(1, 1), Intersection(2, 1), Intersection(3, 1), Intersection(4, 1))
	}

	/**
	 * Places the cafe on streets[1] with two tables of two chairs; every coordinate is multiplied
	 * by vectorScale, so the cafe follows the scene's scale.
	 */
	private fun createCafe(): Cafe {
		val vs = vectorScale
		val streetDown: Street = streets[1] as Street
		val cafe = Cafe(this)
		this.cafe = cafe

		val cafeTable1 = CafeTable("cafeTable1")
		cafe.addTable(cafeTable1)
		var chair: CafeChairLocation
		// Each chair needs all four links below (cafe, table, the table's list and the cafe's
		// list); skipping one leaves the chair known to only one side.
		chair = CafeChairLocation("cafeChair1", streetDown, 626f * vs, 890f * vs, 620f * vs, 1117f * vs, 2)
		chair.cafe = cafe
		chair.table = cafeTable1
		cafeTable1.chairs.add(chair)
		cafe.addChair(chair)
		chair = CafeChairLocation("cafeChair2", streetDown, 654f * vs, 890f * vs, 660f * vs, 1117f * vs, 1)
		chair.cafe = cafe
		chair.table = cafeTable1
		cafeTable1.chairs.add(chair)
		cafe.addChair(chair)

		val cafeTable2 = CafeTable("cafeTable2")
		cafe.addTable(cafeTable2)
		chair = CafeChairLocation("cafeChair3", streetDown, 724f * vs, 890f * vs, 715f * vs, 1117f * vs, 2)
		chair.cafe = cafe
		chair.table = cafeTable2
		cafeTable2.chairs.add(chair)
		cafe.addChair(chair)
		chair = CafeChairLocation("cafeChair4", streetDown, 753f * vs, 890f * vs, 760f * vs, 1117f * vs, 1)
		chair.cafe = cafe
		chair.table = cafeTable2
		cafeTable2.chairs.add(chair)
		cafe.addChair(chair)
		return cafe
	}

	/**
	 * Casts view.landscape to AmericanaLandscape, so it only works in that landscape; it reads
	 * streets by index and must run after initMap.
	 */
	private fun placeDoorLocations() {
		var poi: GateLocation
		var street = streets[1] as Street
		val landscape = view.landscape as AmericanaLandscape
		val carsStreet = streets[0] as CarStreet
		// Front-row doors sit on streets[1] and are served by the car street at streets[0].
		val pois = listOf(*arrayOf(
				StreetDoorLocation(this, landscape.getFrontRow().house1.door, "house1", street, carsStreet),
				StreetDoorLocation(this, landscape.getFrontRow().house2.door, "house2", street, carsStreet),
				StreetDoorLocation(this, landscape.getFrontRow().shop.door, "shop", street, carsStreet),
				StreetDoorLocation(this, landscape.getFrontRow().cafe.door, "cafe", street, carsStreet),
				StreetDoorLocation(this, landscape.getFrontRow().house3.door, "house3", street, carsStreet),
				StreetDoorLocation(this, landscape.getFrontRow().house4.door, "house4", street, carsStreet)
		))
		// Each row's doors are the stops of the first lane of the car street in front of it.
		val lanes = checkNotNull(carsStreet.lanes)
		lanes[0].pois = pois
		var n = pois.size
		// Each door becomes both a gate and an entrance location; the cast succeeds because
		// StreetDoorLocation is a GateLocation.
		for (i in 0..n - 1) {
			poi = pois.get(i) as GateLocation
			addGateLocation(poi)
			addEntranceLocation(poi)
		}
		// Built between the two rows; createCafe also sets this.cafe, and this line sets it again
		// to the same object.
		this.cafe = createCafe()
		// Back-row doors use streets[4] with the car street at streets[3].
		street = streets[4] as Street
		val carsStreet1 = streets[3] as CarStreet
		val pois1 = listOf(*arrayOf(
				StreetDoorLocation(this, landscape.getBackRow().church.door, "church", street, carsStreet1),
				StreetDoorLocation(this, landscape.getBackRow().townHall.door1, "townHall.door1", street, carsStreet1),
				StreetDoorLocation(this, landscape.getBackRow().townHall.door2, "townHall.door2", street, carsStreet1),
				StreetDoorLocation(this, landscape.getBackRow().house2.door, "house2", street, carsStreet1)
		))
		n = pois1.size
		for (i in 0..n - 1) {
			poi = pois1.get(i) as GateLocation
			addGateLocation(poi)
			addEntranceLocation(poi)
		}
		checkNotNull(carsStreet1.lanes)[0].pois = pois1
	}

	/**
	 * Only the first bench is used; when reserveSeat returns null every seat there is taken, and
	 * the method logs and stops before enter.
	 */
	private fun sendManToBench() {
		val man = menController.randomise(6)
		man.speed = 0.1f
		addActor(man)
		val part = benches.get(0)
		var place: BenchSeat? = part.reserveSeat(man)
		if (place == null) {
			Log2.warning("All seats are busy")
			return
		}
		part.enter(place)
	}

	private fun sendManWalking() {
		val man = menController.randomise(6)
		man.speed = 0.1f
		// The walk starts at x 350 on streets[1] at a random depth and ends at the location
		// registered as "area2".
		var street = streets[1] as Street
		val loc1 = StreetLocation()
		loc1.road = street
		loc1.x = 350f
		loc1.z = street.randomiseZ()
		// The cast throws if no StreetLocation is registered under "area2".
		val loc2 = getLocation("area2") as StreetLocation
		val wayLocations = menController.randomiseRoute(loc1, loc2)
		val script = ManRouteScript(man, wayLocations)
		script.onFinishCallback = object : Script.FinishCallback {
			override fun onEvent(script: Script) {
			}
		}
		man.runScript(script)
	}

	private fun spawnCars() {
		// Throws IllegalStateException when no cars controller exists.
		checkNotNull(carsController).spawn(false)
	}

	private fun triggerBenchEvent() {
		sendManToBench()
	}

	private fun triggerWalkEvent() {
		sendManWalking()
	}

	override fun doAfterAttach() {
		super.doAfterAttach()
		val mcc = motorbikesController
		if (mcc != null) {
			// Equal weights of 0.5 split motorbike picks evenly between the two types; skipped
			// when there is no motorbikes controller.
			mcc.probabilities.set(MotorbikesController.VESPA, 0.5f)
			mcc.probabilities.set(MotorbikesController.HARLEY, 0.5f)
		}
	}

	override fun doCreateCarsController(): CarsController {
		val carsController = CarsController(this)
		carsController.factory = CarsControllerFactory(this)
		return carsController
	}

	override fun doCreateGhostsController(): GhostsController {
		val ghostsController = GhostsController(this)
		// The first point also sets a height of 300; the other four give only x and z.
		ghostsController.vectorPoints = arrayOf(LandscapePoint.xyz(540f, 300f, 1034f), LandscapePoint.xz(640f, 1146f), LandscapePoint.xz(315f, 1127f), LandscapePoint.xz(384f, 1047f), LandscapePoint.xz(590f, 1105f))
		return ghostsController
	}

	override fun doCreatePreloadTask(): rs.lib.mp.task.Task2 {
		val task = ClassicTownActorsPreloadTask(context)
		actorsPreloadTask = task
		return task
	}

	/**
	 * The sprite tree is disposed only after doStart, the only place shown that assigns it.
	 */
	override fun doDispose() {
		Log2.debug("AmericanaStreeetLife.doDispose()")
		val t = actorsPreloadTask
		if (t != null) {
			Log2.debug("classicTownActorsPreloadTask.isRunning()=" + t.isRunning)
			if (t.isRunning) {
				t.cancel()
			}
			actorsPreloadTask = null
		}
		if (isStarted) {
			actorsSpriteTree.dispose()
		}
		super.doDispose()
	}

	/**
	 * Returns true only for the keys "q", "w" and "e"; any other event returns false.
	 */
	override fun doSpecialEvent(event: String): Boolean {
		if (event == "q") {
			triggerBenchEvent()
			return true
		}
		if (event == "w") {
			triggerWalkEvent()
			return true
		}
		if (event == "e") {
			spawnCars()
			return true
		}
		return false
	}

	/**
	 * Order matters: the preload results are taken before initMap, and placeDoorLocations reads
	 * streets, so it runs last.
	 */
	override fun doStart() {
		super.doStart()
		Log2.debug("AmericanaStreetLife.doStart()")
		val t = checkNotNull(actorsPreloadTask)
		actorsSpriteTree = t.getSpriteTree()
		armatureFactoryCollection = t.getArmatureFactoryCollection()
		// Clearing the reference keeps doDispose from cancelling a task whose results are now in
		// use.
		actorsPreloadTask = null
		initMap(mapRoads, mapIntersections)
		// Taken from the far edge (z2) of streets[1], the street the front-row doors and the cafe
		// use.
		identityVolumeZ = (streets[1] as Street).z2
		placeDoorLocations()
	}
}
