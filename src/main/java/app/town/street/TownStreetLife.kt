/*
 * Sets up the town's street life. It holds a fixed map of roads and intersections, a café with
 * three chairs at two tables, shop doors as points of interest, and the car and ghost controllers.
 * doStart needs the preload task that doCreatePreloadTask made: it takes the sprite tree and
 * armature collection from it, clears it, and runs initMap before the code that indexes streets,
 * roads and avenues. The events q, w and e start the spine demo, carriages and motorbikes.
 * doDispose cancels a preload that is still running and frees the sprite tree only after a start.
 */
package app.town.street

import elrolin.TownLandscape
import app.bridge.BuildFlags
import log.Log2
import creature.SpineboyScript
import app.spine2.SpineWalkingCharacter
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.CafeTable
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

class TownStreetLife(path: String) : StreetLife(path) {

    /**
     * doCreatePreloadTask sets this, and doStart reads and clears it. doDispose cancels it only
     * while it is still held.
     */
    private var actorsPreloadTask: ClassicTownActorsPreloadTask? = null

    /**
     * These are passed to initMap in doStart. Later code casts roads[1], streets[0] and streets[1]
     * to fixed kinds, so the order and kinds here are relied on.
     */
    private val mapRoads = arrayOf<Road>(
        CarStreet(0f, 1200f, 786f, 763f, arrayOf(StreetLane(1, 786f, 786f), StreetLane(2, 763f, 763f))),
        Street(0f, 1200f, 805f),
        Street(260f, 1160f, 940f),
        CarStreet(260f, 1160f, 945f, 945f, arrayOf(StreetLane(2, 945f))),
        CarStreet(260f, 1160f, 1130f, 1130f, arrayOf(StreetLane(1, 1130f))),
        Street(260f, 1160f, 1150f),
        Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
        Avenue(510f, 500f, 60f, 50f, 940f, 805f),
        Avenue(570f, 570f, 50f, 40f, 940f, 805f),
        Avenue(847f, 862f, 40f, 58f, 1150f, 805f),
    )

    /**
     * There are 22 index pairs: rows 0 and 3 have six, and rows 1 and 2 have five.
     */
    private val mapIntersections = arrayOf(
        Intersection(0, 0), Intersection(1, 0), Intersection(2, 0), Intersection(3, 0), Intersection(4, 0), Intersection(5, 0),
        Intersection(0, 1), Intersection(1, 1), Intersection(2, 1), Intersection(3, 1), Intersection(4, 1),
        Intersection(0, 2), Intersection(1, 2), Intersection(2, 2), Intersection(3, 2), Intersection(4, 2),
        Intersection(0, 3), Intersection(1, 3), Intersection(2, 3), Intersection(3, 3), Intersection(4, 3), Intersection(5, 3),
    )

    init {
        parallaxDistance = 400f
    }

    private fun createCafe(): Cafe {
        // Throws ClassCastException unless the landscape is a TownLandscape.
        val landscape = landscape as TownLandscape
        val s = vectorScale
        val baseStreet = streets[1] as Street

        val cafe = Cafe(this)
        // The caller ignores the return value, so this assignment is what keeps the café.
        this.cafe = cafe
        cafe.name = "cafe"
        cafe.setRoom(landscape.parts().cafe1.cafeRoom)

        val table1 = CafeTable("table1")
        cafe.addTable(table1)
        // Coordinates are map units times vectorScale. With s = 2, chair1 sits at x 670, z 1650.
        val chair1 = CafeChairLocation("chair1", baseStreet, 335 * s, 825 * s, 337 * s, 1139 * s, 1).apply { this.cafe = cafe; table = table1 }
        // Chair1 is added to the café and to table1.chairs, like chair2 and chair3.
        table1.chairs.add(chair1)
        cafe.addChair(chair1)

        val table2 = CafeTable("table2")
        cafe.addTable(table2)
        // chair2 and chair3 share this value. With s = 2 it is 2281.
        val y = 1140.5f * s
        val chair2 = CafeChairLocation("chair2", baseStreet, 360 * s, 825 * s, 358 * s, y, 2).apply { this.cafe = cafe; table = table2 }
        table2.chairs.add(chair2)
        cafe.addChair(chair2)

        val chair3 = CafeChairLocation("chair3", baseStreet, 391 * s, 825 * s, 394 * s, y, 1).apply { this.cafe = cafe; table = table2 }
        table2.chairs.add(chair3)
        cafe.addChair(chair3)

        return cafe
    }

    /**
     * Six door locations become the points of interest of the first lane of streets[0], and each
     * is also registered as a gate and an entrance. Avenues 0, 1 and 3 each get one big-threat
     * location at z = 225 × view.vectorScale, for example 450 at scale 2. Avenue 2 gets none.
     */
    private fun addDoorsAndPois() {
        val doorStreet = roads[1] as Street
        val road = streets[0] as CarStreet
        val lane = road.lanes[0]

        val parts = (landscape as TownLandscape).parts()
        val pois = listOf(
            StreetDoorLocation(this, parts.pizza.door, "pizza", doorStreet, road),
            StreetDoorLocation(this, parts.house2.door, "house2", doorStreet, road),
            StreetDoorLocation(this, parts.cafe1.door, "cafe1", doorStreet, road),
            StreetDoorLocation(this, parts.cafe2.door, "cafe2", doorStreet, road),
            StreetDoorLocation(this, parts.fineFoods.door, "fineFoods", doorStreet, road),
            StreetDoorLocation(this, parts.shoes.door, "shoes", doorStreet, road),
        )
        lane.pois = pois

        // Called for its side effect of setting cafe.
        createCafe()

        for (i in pois.indices) {
            addGateLocation(pois[i])
            addEntranceLocation(pois[i])
        }

        val a0 = avenues[0]
        val p1 = StreetLocation()
        val avenue0Pois = ArrayList<StreetLocation>()
        a0.pois = avenue0Pois
        p1.z = view.vectorScale * 225f
        p1.bigThreat = true
        avenue0Pois.add(p1)

        val a1 = avenues[1]
        val avenue1Pois = ArrayList<StreetLocation>()
        a1.pois = avenue1Pois
        val p2 = StreetLocation()
        p2.z = view.vectorScale * 225f
        p2.bigThreat = true
        avenue1Pois.add(p2)

        val a3 = avenues[3]
        val avenue3Pois = ArrayList<StreetLocation>()
        a3.pois = avenue3Pois
        val p3 = StreetLocation()
        p3.z = view.vectorScale * 225f
        p3.bigThreat = true
        avenue3Pois.add(p3)
    }

    private fun spawnMotorbikes() {
        // Does nothing when motorbikesController is null. spawnCarriages instead throws
        // IllegalStateException in that case.
        motorbikesController?.spawn(false)
    }

    private fun startSpineDemo() {
        loadSpineBoy()
    }

    private fun loadSpineBoy() {
        val task = SpineLoadTask(getRenderer(), "landscape/town/spineboy")
        // The handler is added before start, so it is already in place when the task finishes.
        task.onFinishSignal.add { onSpineLoaded(task) }
        task.start()
    }

    private fun onSpineLoaded(task: SpineLoadTask) {
        // A failed load is dropped silently. On success the character starts at avenue 0's x1 and
        // z2, facing direction 2.
        if (!task.isSuccess) return
        val spineActor = checkNotNull(task.spineTask)
        val character = SpineWalkingCharacter(view, spineActor)
        character.setWorldZ(avenues[0].z2)
        character.screenX = avenues[0].x1
        character.setDirection(2)
        character.name = "spineboy"
        character.runScript(SpineboyScript(character))
        container.addChild(character)
    }

    private fun spawnCarriages() {
        checkNotNull(carriagesController).spawn(false)
    }

    override fun doCreateCarsController(): CarsController {
        val result = CarsController(this)
        // Each car is built by StreetCarFactory.randomise.
        result.factory = StreetCarFactory(this)
        return result
    }

    override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        // Seven ghost positions, given as map x and z.
        controller.vectorPoints = (
            arrayOf(
                LandscapePoint.xz(607f, 1103f),
                LandscapePoint.xz(139f, 1168.65f),
                LandscapePoint.xz(979.6f, 1160.6f),
                LandscapePoint.xz(588.5f, 1141.6f),
                LandscapePoint.xz(606.5f, 1059.55f),
                LandscapePoint.xz(521.5f, 1111.6f),
                LandscapePoint.xz(704.55f, 1198.6f)
            )
        )
        return controller
    }

    override fun doCreatePreloadTask(): Task2 {
        val result = ClassicTownActorsPreloadTask(context)
        // Kept so that doStart can take the sprite tree and armature collection.
        actorsPreloadTask = result
        return result
    }

    override fun doDispose() {
        val c = actorsPreloadTask
        if (c != null){
            Log2.info("myArmatureFactoryCollectionLoadTask.isRunning()=${c.isRunning}")
            if (c.isRunning) {
                c.cancel()
            }
            actorsPreloadTask = null
        }
        // actorsSpriteTree is assigned only in doStart, so it is disposed only after a start.
        if (isStarted) {
            actorsSpriteTree.dispose()
        }
        super.doDispose()
    }

    /**
     * Returns true for the events q, w and e, and false for any other string.
     */
    protected override fun doSpecialEvent(event: String): Boolean {
        if ("q" == event) {
            startSpineDemo()
            return true
        }
        if ("w" == event) {
            spawnCarriages()
            return true
        }
        if ("e" == event) {
            spawnMotorbikes()
            return true
        }
        return false
    }

    protected override fun doStart() {
        super.doStart()
        // Throws unless doCreatePreloadTask ran first. It also throws on a second doStart, since
        // the reference is cleared below.
        val c = actorsPreloadTask ?: throw IllegalStateException("Required value was null.")
        actorsSpriteTree = c.getSpriteTree()
        armatureFactoryCollection = c.getArmatureFactoryCollection()
        // Cleared so that doDispose does not cancel a task whose results have already been taken.
        actorsPreloadTask = null

        initMap(mapRoads, mapIntersections)
        // Reads streets, so it must follow initMap.
        identityVolumeZ = (streets[1] as Street).z2
        addDoorsAndPois()

        if (BuildFlags.debug) {
            // In debug builds spineboy loads on start, as the q event does.
            loadSpineBoy()
        }
    }
}
