/*
 * Runs the street layer of a town landscape: it holds the scaled road map, the locations
 * registered by id, gates, benches and the actors that move through it. initMap takes roads and
 * intersections, scales their coordinates and links each intersection to its street and avenue. On
 * attach it builds the creature context and particle manager and reads the country traffic side.
 * It then creates and starts the men, cars and creature controllers, gated by the shared spawn
 * flags. Actors enter through addActor and leave through removeActor, which also notify the men or
 * cars controller, and disposing an actor removes it through an event. Detach clears all actors
 * before disposing the controllers.
 */
package yo.lib.gl.town.street

import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2

import java.util.ArrayList
import java.util.HashMap

import kotlin.random.Random

import landscape2.ChangeFlags as LandscapeContextDelta

import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.gl.actor.ZOrderUtils
import rs.lib.mp.pixi.SpriteTree

import yo.lib.gl.stage.landscape.ParticleManager
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

open class StreetLife(name: String) : LandscapePart(name) {

    private var ghostsController: GhostsController? = null
    lateinit var creatureContext: StreetCreatureContext
    private var isDetaching = false
    lateinit var roads: kotlin.collections.List<Road>
    lateinit var intersections: kotlin.collections.List<Intersection>
    @JvmField
    val streets = ArrayList<Street>()
    @JvmField
    val avenues = ArrayList<Avenue>()

    /**
     * Id - to location.
     */
    private val idToLocationMap = HashMap<String, StreetLocation>()

    @JvmField
    val entranceLocations = ArrayList<GateLocation>()
    @JvmField
    val gateLocations = ArrayList<GateLocation>()
    @JvmField
    val benches = ArrayList<BenchPart>()
    @JvmField
    val streetBenches = ArrayList<StreetBenchPart>()
    @JvmField
    val waitAreas = ArrayList<WaitArea>()

    @JvmField
    var armatureFactoryCollection: ArmatureFactoryRegistry? = null

    @JvmField
    var identityVolumeZ = Float.NaN
    /**
     * Holds indices into roads, not into streets, of every Street that is not a CarStreet; initMap
     * fills it. If avenues come first in the array, these numbers differ from positions in
     * streets.
     */
    lateinit var manStreetIndices: MutableList<Int>
    @JvmField
    var avenueEntranceEnabled = false
    /**
     * Reflects traffic rule in current location (e.g. for whole country)
     */
    var countryTrafficSide = 2
    lateinit var carStreetIndices: MutableList<Int>
    var cafe: Cafe? = null
    var dogWalkersController: DogWalkersController? = null
        private set
    var catController: CatsController? = null
        private set
    var bikesController: BikesController? = null
        private set
    var motorbikesController: MotorbikesController? = null
        private set
    protected open fun doCreateMotorbikesController(): MotorbikesController? {
        return MotorbikesController(this)
    }

    var carriagesController: CarriagesController? = null
        private set
    var particleManager: ParticleManager? = null
        private set

    protected open fun doCreateMenController(): MenController {
        return MenController(this)
    }

    lateinit var menController: MenController
    protected open fun doCreateCarsController(): CarsController? {
        return null
    }

    /**
     * Stays null unless a subclass overrides doCreateCarsController. addActor and removeActor
     * reach it through checkNotNull when given a Car, so a Car actor needs this controller to
     * exist.
     */
    var carsController: CarsController? = null
        get() = field
        protected set

    lateinit var actorsSpriteTree: SpriteTree

    /**
     * Mirrors the children this part adds to container. isChild throws if the two ever disagree
     * for an actor.
     */
    private val actors = ArrayList<LandscapeActor>()

    companion object {

        var spawnAll = true
        var spawnCreatures = true
        @JvmField
        var spawnMen = true
        @JvmField
        var spawnCars = true

    }

    /**
     * The flags live in the companion object, so they are shared by every StreetLife. In debug
     * builds each construction copies spawnAll over the three per-kind flags, undoing any earlier
     * per-kind setting.
     */
    init {
        if (BuildFlags.isDebug) {
            spawnCreatures = spawnAll
            spawnMen = spawnAll
            spawnCars = spawnAll
        }
    }


    private fun reflectLocationInfo() {
        var info = this.context.momentModel.location.requireInfo()
        countryTrafficSide = info.trafficSide
    }

    /**
     * Mutates the given Road objects in place, multiplying their coordinates by vectorScale, and
     * appends them to streets and avenues. Each road must therefore pass through here once.
     * findStreetForZ needs roads to be set first.
     */
    protected fun initMap(roads: Array<Road>, intersections: Array<Intersection>) {
        this.roads = listOf(*roads)
        this.intersections = listOf(*intersections)
        val scale = this.vectorScale

        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()

        val n = roads.size
        for (i in 0 until n) {
            var road = roads[i]
            road.init(this)

            if (road is Street) {

                var isCar = road is CarStreet
                if (isCar) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(road)
                // Ids count within streets, not roads. For example roads [Avenue, Street, Street]
                // give "street-0" and "street-1" and "avenue-0".
                road.id = "street-${streets.size - 1}"
                road.x1 *= scale
                road.x2 *= scale
                road.z1 *= scale
                road.z2 *= scale
                if (isCar) {
                    var carStreet = road as CarStreet
                    for (j in 0 until carStreet.lanes.size) {
                        var lane = carStreet.lanes[j]
                        lane.street = road
                        lane.z1 = lane.z1 * scale
                        lane.z2 = lane.z2 * scale
                    }
                }
            } else if (road is Avenue) {
                avenues.add(road)
                road.id = "avenue-${avenues.size - 1}"
                road.x1 *= scale
                road.x2 *= scale
                road.z1 *= scale
                road.z2 *= scale
                road.width1 = road.width1 * scale
                road.width2 = road.width2 * scale
            }
        }

        // streetIndex and avenueIndex index the streets and avenues lists built above, so this
        // loop must run after them. An index out of range throws.
        for (intersection in intersections) {
            val street = streets[intersection.streetIndex]
            val avenue = avenues[intersection.avenueIndex]
            street.intersections.add(intersection)
            avenue.intersections.add(intersection)
            intersection.street = street
            intersection.avenue = avenue
        }
    }

    /**
     * z1 is the upper bound and z2 the lower. For example z1=10 and z2=4 match z=5. The first
     * match in roads order wins, and null comes back when no street spans z.
     */
    fun findStreetForZ(z: Float): Street? {
        val n = roads.size
        for (i in 0 until n) {
            val road = roads[i]
            if (road is Street) {
                if (z <= road.z1 && z >= road.z2) {
                    return road
                }
            }
        }
        return null
    }

    /**
     * Sorting by z comes first, then the contexts and traffic side are set up before any
     * controller is created.
     */
    override fun doAfterAttach() {
        ZOrderUtils.sortChildrenByZ(container)
        val view = this.view

        creatureContext = StreetCreatureContext(this)
        particleManager = ParticleManager(view)
        reflectLocationInfo()

        // Without an armature registry no controller is created and the cafe is not attached.
        if (armatureFactoryCollection == null) {
            return
        }
        // The men controller is created even when spawnMen is false; only starting it depends on
        // the flag.
        menController = doCreateMenController()
        if (spawnMen) {
            menController.start()
        }

        carsController = doCreateCarsController()
        if (spawnCars && carsController != null) {
            carsController!!.start()
        }

        if (spawnCreatures) {
            val catController = CatsController(this)
            catController.start()
            this.catController = catController

            val dogWalkersController = DogWalkersController(this)
            dogWalkersController.start()
            this.dogWalkersController = dogWalkersController

            val bikesController = BikesController(this)
            bikesController.start()
            this.bikesController = bikesController

            val motorbikesController = doCreateMotorbikesController()
            this.motorbikesController = motorbikesController
            motorbikesController?.start();

            val carriagesController = CarriagesController(this)
            carriagesController.start()
            this.carriagesController = carriagesController

          // The default implementation reports an error and returns null, so ghosts appear only
          // when a subclass overrides it.
          ghostsController = doCreateGhostsController();
          ghostsController?.start();
        }

        cafe?.attach()
    }

  protected open fun doCreateGhostsController(): GhostsController? {
    ErrorReporter.report(IllegalStateException("doCreateGhostsController() not implemented"))
    return null
  }

    /**
     * Removes the last actor n times, so three actors go at indices 2, 1 and 0. removeActor must
     * shrink the list by exactly one, otherwise this throws. dispose runs after removeActor has
     * unhooked onActorDisposed, so the actor is not removed a second time.
     */
    fun clear() {
        val n = actors.size
        for (i in 0 until n) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                Log2.i("actor is disposed, actor=" + actor)
            }
            val countBefore = actors.size
            this.removeActor(actor)
            if (countBefore - 1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
        }
        actors.clear()
    }

    fun debugSetActorsSpriteTree(spriteTree: SpriteTree) {
        actorsSpriteTree = spriteTree
    }

    /**
     * While isDetaching is true, addActor throws. This holds through clearing actors and disposing
     * each controller. Actors are cleared before their controllers are disposed.
     */
    override fun doDetach() {
        this.isDetaching = true
        this.clear()
        cafe?.detach()
        menController.dispose()

        carsController?.dispose()
        carsController = null

        catController?.dispose()
        catController = null

        dogWalkersController?.dispose()
        dogWalkersController = null

        bikesController?.dispose()
        bikesController = null

        motorbikesController?.dispose()
        motorbikesController = null

        carriagesController?.dispose()
        carriagesController = null

        ghostsController?.dispose()
        ghostsController = null

        particleManager?.dispose()
        particleManager = null

        this.isDetaching = false

    }

    /**
     * Adding the same actor twice throws. The dispose listener makes the actor remove itself from
     * this part when it is disposed.
     */
    fun addActor(actor: LandscapeActor) {
        if (isDetaching) {
            throw RuntimeException("addActor() called while detaching")
        }

        if (actors.indexOf(actor) != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        this.container.addChild(actor)

        if (actor is Man) {
            menController.afterAdded(actor)
        } else if (actor is Car) {
            checkNotNull(carsController).afterAdded(actor)
        }
        actor.onDisposed.add(onActorDisposed)
    }

    fun haveActor(man: Man): Boolean {
        return actors.indexOf(man) != -1
    }

    /**
     * Compares two views of membership, the container parent and the actors list. If they differ
     * it throws instead of returning.
     */
    fun isChild(actor: LandscapeActor): Boolean {
        var result = actor.parent === container
        if (result != (actors.indexOf(actor) != -1)) {
            throw RuntimeException("contract broken, actor=$actor, actor.parent=${actor.parent}, container=${container}, disposed=${actor.isDisposed}")
        }
        return result
    }

    /**
     * Does not fail when the actor is unknown; it only logs. Even then the men or cars controller
     * is still told about the removal.
     */
    fun removeActor(actor: LandscapeActor) {
        if (container === actor.parent) {
            this.container.removeChild(actor)
        }
        actor.onDisposed.remove(onActorDisposed)
        var i = actors.indexOf(actor)
        if (i != -1) {
            actors.removeAt(i)
        } else {
            Log2.i("actor not found in myActors, name=" + actor.name)
        }
        if (actor is Man) {
            menController.afterRemoved(actor)
        } else if (actor is Car) {
            checkNotNull(carsController).afterRemoved(actor)
        }
    }

    /**
     * Entrance locations are also registered by id, so getLocation finds them.
     */
    fun addEntranceLocation(location: GateLocation) {
        entranceLocations.add(location)
        this.addLocation(location)
    }

    fun addGateLocation(location: GateLocation) {
        gateLocations.add(location)

        addLocation(location)
    }

    /**
     * A null id throws an IllegalStateException. A repeated id replaces the earlier location.
     */
    fun addLocation(location: StreetLocation) {
        idToLocationMap.put(checkNotNull(location.id), location)
    }

    fun getLocation(id: String): StreetLocation? {
        return idToLocationMap.get(id)
    }

    /**
     * A StreetBenchPart goes into both lists; removeBench takes it out of both.
     */
    fun addBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.add(bench)
        }
        benches.add(bench)
    }

    fun removeBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.remove(bench)
        }
        benches.remove(bench)
    }

    fun haveBench(bench: BenchPart): Boolean {
        return benches.contains(bench)
    }

    /**
     * Assumes every event value is an Actor2dEvent carrying a LandscapeActor; any other value
     * makes the cast throw.
     */
    var onActorDisposed: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@StreetLife.removeActor((value as Actor2dEvent).actor as LandscapeActor)
        }
    }

    fun haveGates(): Boolean {
        return gateLocations.size != 0
    }

    /**
     * Needs at least one gate, since an empty list makes index 0 throw; check haveGates first. If
     * the pick equals location, the next gate is used, wrapping around. For example, with 3 gates
     * a pick of 2 becomes 0. With a single gate that equals location, that same gate is returned.
     */
    @JvmOverloads
    fun randomiseGate(location: StreetLocation? = null): GateLocation {
        var index = (gateLocations.size * Random.nextFloat()).toInt()
        val result = gateLocations[index]
        if (result === location) {
            index += 1
            index %= gateLocations.size
        }
        return gateLocations[index]
    }


    override fun doDispose() {
        idToLocationMap.clear()

        gateLocations.clear()
        waitAreas.forEach {
            it.dispose()
        }
        cafe?.dispose()
        cafe = null
        armatureFactoryCollection?.dispose()
        armatureFactoryCollection = null
    }

    /**
     * Re-reads the traffic side on every context change, whatever the delta holds.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        reflectLocationInfo()
    }
}
