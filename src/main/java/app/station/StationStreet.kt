/*
 * Runs street life at the station: one straight street with benches, three wait areas, lanterns
 * and door locations for the houses along it. doCreatePreloadTask must run before doStart, because
 * doStart reads the sprite tree and armature factories from the task stored there. doStart then
 * builds the map and places everything, and door locations come last. After that, the landscape
 * context hook shows or hides the first bench by day and night. sendPassengersFromTrain and
 * disposeWaitingMen move people between trains, wait areas, benches and gates.
 */
package app.station

import app.bridge.FloatRange
import rs.lib.mp.task.Task2
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class StationStreet(path: String) : StreetLife(path) {
    /**
     * The only road, spanning x 0 to 1200 and z 780 to 790. Code below casts roads[0] to Street,
     * which holds only while this stays the first entry.
     */
    private val roadsArray = arrayOf<Road>(
        Street(
            x1 = 0f,
            x2 = 1200f,
            z1 = 780f,
            z2 = 790f
        )
    )
    /**
     * Empty, so the map is built with no intersections.
     */
    private val intersectionsArray = arrayOf<Intersection>()
    private lateinit var bench1: StreetBenchPart
    /**
     * Set in doCreatePreloadTask. doStart throws if it runs before that.
     */
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask

    private fun addDoorLocations() {
        val streets = streets
        val street = streets[0]
        // The cast throws unless the landscape is a StationLandscape.
        val houseLine = (landscape as StationLandscape).houseLine
        val doorLocations = arrayOf(
            StreetDoorLocation(this, houseLine.house1.door1, "house1", street, null),
            StreetDoorLocation(this, houseLine.house2.door1, "house2", street, null),
            StreetDoorLocation(this, houseLine.house3.door, "house3", street, null),
            StreetDoorLocation(this, houseLine.terminal.door1, "terminal1", street, null),
            StreetDoorLocation(this, houseLine.terminal.door2, "terminal2", street, null),
            StreetDoorLocation(this, houseLine.terminal.door3, "terminal3", street, null),
            StreetDoorLocation(this, houseLine.house4.door1, "house4", street, null),
            StreetDoorLocation(this, houseLine.house5.door1, "house5", street, null)
        )
        // The fixed range 0..7 matches the eight entries above. Each door is registered both as a
        // gate and as an entrance.
        for (i in 0..7) {
            val doorLocation = doorLocations[i]
            addGateLocation(doorLocation)
            addEntranceLocation(doorLocation)
        }
    }

    private fun populateWaitAreasNow() {
        menController.populateWaitAreas()
    }

    private fun runManRoute() {
        sendManAcrossStreet()
    }

    private fun sendManAcrossStreet() {
        val man = menController.factory.createMan("boy")
        man.randomise()
        val street = streets[0]
        val location1 = StreetLocation()
        location1.road = street
        // Both ends share one z, so the man walks along x from 340 to 820 vector units, scaled to
        // screen by vectorScale.
        location1.x = 340f * vectorScale
        location1.z = street.randomiseZ()
        val location2 = StreetLocation()
        location2.x = 820f * vectorScale
        location2.z = location1.z
        location2.road = street
        val route = menController.randomiseRoute(location1, location2)
        man.runScript(ManRouteScript(man, route))
    }

    private fun idle() {
    }

    override fun doCreateGhostsController(): GhostsController {
        val ghostsController = GhostsController(this)
        // Four x,z points in vector units, handed to the ghosts controller.
        ghostsController.vectorPoints = (
            arrayOf(
                LandscapePoint.xz(414f, 1166f),
                LandscapePoint.xz(600f, 1018f),
                LandscapePoint.xz(600f, 1145f),
                LandscapePoint.xz(365f, 982f)
            )
        )
        return ghostsController
    }

    override fun doCreateMenController(): MenController {
        return StreetMenController(this)
    }

    /**
     * No motorbikes controller is created for this street.
     */
    override fun doCreateMotorbikesController(): MotorbikesController? {
        return null
    }

    override fun doCreatePreloadTask(): Task2? {
        val task = ClassicTownActorsPreloadTask(context)
        this.classicTownActorsPreloadTask = task
        return task
    }

    protected override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        // Night means a dark sky. At night bench1 is visible and listed among benches; by day it
        // is hidden and removed. Comparing haveBench first means a repeated change neither adds
        // the bench twice nor removes a missing one. bench1 must already be set by doStart.
        val inDay = !context.skyColors.isDark()
        val visible = !inDay
        // The first bench is only shown and seated while it is visible
        bench1.visible = visible
        if (haveBench(bench1) != visible) {
            if (!inDay) addBench(bench1)
            else removeBench(bench1)
        }
    }

    override fun doSpecialEvent(type: String): Boolean {
        // "q" fills the wait areas, "w" sends one man, and "e" does nothing but still reports the
        // event handled. Any other type returns false.
        if (type == "q") {
            populateWaitAreasNow()
            return true
        }
        if (type == "w") {
            runManRoute()
            return true
        }
        if (type == "e") {
            idle()
            return true
        }
        return false
    }

    override fun doStart() {
        actorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        armatureFactoryCollection = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        // roads and intersections get list copies, while initMap receives the arrays themselves.
        roads = roadsArray.toList()
        intersections = intersectionsArray.toList()
        initMap(this.roadsArray, this.intersectionsArray)
        val landscape1 = landscape as StationLandscape
        val lanternsY = checkNotNull(view.projector).projectY(view.vectorScale * 1165f, 0f)
        add(Lanterns(4, lanternsY / view.projector!!.scale, landscape1.windModel))
        val street = roads[0] as Street
        // Equals the street's far edge z2, which is 790.
        identityVolumeZ = street.z2
        // 791 is one vector unit past z2. All benches and the flowers share this depth and the
        // seat y of 1150, and they differ only in screenXRange.
        val front = vectorScale * 791f
        val seatScreeny = 1150f * vectorScale
        val bench = StreetBenchPart(this, street, "bench1", 170f, 2)
        bench.z = front
        this.pseudoZ = front
        bench.seatPopulateMaxChance = 0.5f
        bench.seatScreenY = seatScreeny
        bench.screenXRange = FloatRange(320f * vectorScale, 340f * vectorScale)
        add(bench)
        // Only bench1 starts hidden by day and joins the bench list at night. It keeps the default
        // goodWeatherOnly, while the other benches set it to false.
        val inDay = !context.skyColors.isDark()
        bench.visible = !inDay
        if (!inDay) {
            addBench(bench)
        }
        this.bench1 = bench
        val bench2 = StreetBenchPart(this, street, "bench2", 170f, 2)
        bench2.goodWeatherOnly = false
        bench2.z = front
        this.pseudoZ = front
        bench2.seatPopulateMaxChance = 0.5f
        bench2.seatScreenY = seatScreeny
        bench2.screenXRange = FloatRange(489f * vectorScale, 512f * vectorScale)
        add(bench2)
        addBench(bench2)
        val bench3 = StreetBenchPart(this, street, "bench3", 170f, 2)
        bench3.goodWeatherOnly = false
        bench3.z = front
        this.pseudoZ = front
        bench3.seatPopulateMaxChance = 0.5f
        bench3.seatScreenY = seatScreeny
        bench3.screenXRange = FloatRange(592f * vectorScale, 612f * vectorScale)
        add(bench3)
        addBench(bench3)
        val bench4 = StreetBenchPart(this, street, "bench4", 170f, 2)
        bench4.goodWeatherOnly = false
        bench4.z = front
        this.pseudoZ = front
        bench4.seatPopulateMaxChance = 0.5f
        bench4.seatScreenY = seatScreeny
        bench4.screenXRange = FloatRange(874f * vectorScale, 905f * vectorScale)
        add(bench4)
        addBench(bench4)
        val flowers = TappableMaterialPart("flowers", 170f)
        add(flowers)
        flowers.pseudoZ = front
        // Three wait areas cover x 110–365, 450–640 and 800–1000 across the full street depth, z1
        // to z2.
        val waitArea1 = WaitArea(
            this, street, 110f * vectorScale, street.z1,
            365f * vectorScale, street.z2
        )
        waitAreas.add(waitArea1)
        val waitArea2 = WaitArea(
            this, street, 450f * vectorScale, street.z1,
            640f * vectorScale, street.z2
        )
        waitAreas.add(waitArea2)
        val waitArea3 = WaitArea(
            this, street, 800f * vectorScale, street.z1,
            1000f * vectorScale, street.z2
        )
        waitAreas.add(waitArea3)
        // Runs last, after the streets and landscape house line are available.
        addDoorLocations()
    }

    fun getRoadsArray(): Array<Road> {
        return this.roadsArray
    }

    fun sendPassengersFromTrain(train: PassengerTrain) {
        val menController = checkNotNull(menController)
        val passengerDensity = train.passengerDensity
        // The count is truncated. Density 0.5 gives 6 passengers, 0.09 gives 1 (1.08), and
        // anything below 1/12 gives none.
        val n = (passengerDensity * 12).toInt()
        for (i in 0..<n) {
            val man = menController.createRandomMan()
            // Truncation keeps the index in 0 until size minus 1. Empty waitAreas would fail here,
            // so doStart must have run.
            val index = (Math.random() * waitAreas.size.toDouble()).toInt()
            val waitArea = waitAreas[index]
            val from = waitArea.randomizeEntranceLocation()
            var to: StreetLocation?
            // Some passengers leave through the street end on their side, the rest through a gate
            if (Math.random() < 0.3) {
                val street = roads[0] as Street
                var side = 1
                val stageX = stage.width.toFloat() / 2f
                // The side depends on which half of the stage the start point is in. With a stage
                // 1200 wide the split is at 600, so x 500 gives side 1 and x 700 gives side 2.
                if (!(from.x < stageX)) {
                    side = 2
                }
                to = menController.randomiseStreetEntrance(street, side)
            } else {
                to = randomiseGate()
            }
            val route = menController.router.buildRoute(from, to)
            val script = ManRouteScript(man, route)
            man.runScript(script)
        }
    }

    fun disposeWaitingMen() {
        // Every man in a wait area is disposed.
        for (waitArea in this.waitAreas) {
            waitArea.disposeAllMen()
        }
        for (bench in this.benches) {
            for (seat in bench.seats) {
                val man = seat.man
                // Empty or unoccupied seats are skipped. Each seated man then has a 50% chance of
                // being disposed.
                if (man == null || !seat.occupied) continue
                if (Math.random() < 0.5) {
                    man.dispose()
                }
            }
        }
    }
}
