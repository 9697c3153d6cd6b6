package yo.lib.gl.town.street

import landscape2.ChangeFlags as LandscapeContextDelta
import rand.Random2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManStreetRouter

/**
 * Keeps the street's walkers: as many men as the hour's density asks of maxMenCount, spawned at
 * entrances after random delays, each walking a route from where it appears to a random finish.
 */
open class MenController(@JvmField val streetLife: StreetLife) {
    val factory = ClassicManFactory(streetLife.creatureContext)
    val router = ManStreetRouter()
    val densityController = MenDensityController(streetLife.context)
    private val men = ArrayList<Man>()
    private var maxMenCount = 10
    private val spawnController = UnitSpawnController(streetLife.context.renderer.ticker)

    private val onSpawn = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            spawn(true)
            scheduleSpawn()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = (event as DeltaEvent).value as LandscapeContextDelta
            val momentDelta = delta.delta
            // The expected count follows the hour, so it is planned again when the moment moves.
            if (momentDelta != null && momentDelta.moment) {
                scheduleSpawn()
            }
        }
    }

    init {
        spawnController.onSpawn.add(onSpawn)
    }

    fun setMaxMenCount(value: Int) {
        maxMenCount = value
    }

    fun start() {
        populate()
        scheduleSpawn()
        streetLife.context.changeEvent.add(onLandscapeContextChange)
    }

    fun dispose() {
        streetLife.context.changeEvent.remove(onLandscapeContextChange)
        spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
    }

    fun afterAdded(man: Man) {
        men.add(man)
        spawnController.setUnitCount(men.size)
    }

    fun afterRemoved(man: Man) {
        men.remove(man)
        spawnController.setUnitCount(men.size)
    }

    /**
     * Expected number of walkers now: maxMenCount scaled by the density of the hour.
     */
    fun findExpectedCount(): Int {
        if (!StreetLife.spawnMen) return 0
        return Math.round(maxMenCount * densityController.findCurrentDensity())
    }

    private fun scheduleSpawn() {
        spawnController.setAverageUnitLife(AVERAGE_MAN_LIFE)
        spawnController.setExpectedUnitCount(findExpectedCount())
        spawnController.schedule()
    }

    fun populate() {
        val n = findExpectedCount() - men.size
        for (i in 0 until n) {
            spawn(false)
        }
    }

    /**
     * A new man either comes out of a free entrance (a door), or appears at a street end when
     * atEntrance is set, or somewhere on a street otherwise; then he walks to a random finish.
     */
    fun spawn(atEntrance: Boolean) {
        if (streetLife.streets.isEmpty()) return
        val man = createRandomMan()
        val gates = streetLife.entranceLocations.filter { !it.isBusy() }
        if (atEntrance && gates.isNotEmpty() && Random2.nextFloat() < 0.5f) {
            gates[(Random2.nextFloat() * gates.size).toInt()].spawn(man)
            return
        }
        val street = randomiseStreet()
        val start = if (atEntrance) randomiseStreetEntrance(street) else randomiseStreetLocation(street)
        man.selectStreetLocation(start)
        val finish = randomiseRouteFinish(man, start)
        man.runScript(ManRouteScript(man, router.buildRoute(start, finish)))
    }

    fun createRandomMan(): Man {
        return randomise(-1)
    }

    /**
     * A randomised man of the required type; -1 takes any, with a rare surprise man.
     */
    fun randomise(requiredType: Int): Man {
        return doRandomiseMan(requiredType)
    }

    protected open fun doRandomiseMan(requiredType: Int): Man {
        var man: Man? = null
        var type = requiredType
        if (type == -1) {
            man = rollSurpriseMan()
            type = if (isKidsCondition()) ClassicManFactory.TYPE_ANY else ClassicManFactory.TYPE_ADULT
        }
        if (man == null) man = factory.createForType(type)
        man.randomise()
        return man
    }

    /**
     * Now and then a bear walks the street instead of a man.
     */
    protected fun rollSurpriseMan(): Man? {
        if (Random2.nextFloat() >= SURPRISE_CHANCE) return null
        val man = factory.createMan("gentleman")
        man.role = Gentleman.BEAR
        return man
    }

    /**
     * Children walk the streets in the day time only.
     */
    protected fun isKidsCondition(): Boolean {
        val h = streetLife.context.moment.localRealHour
        return h >= 8 && h < 21
    }

    /**
     * A random street that men walk (not a car street).
     */
    fun randomiseStreet(): Street {
        val indices = streetLife.manStreetIndices
        if (indices.isEmpty()) return streetLife.streets[0]
        val i = indices[(Random2.nextFloat() * indices.size).toInt()]
        return streetLife.roads[i] as Street
    }

    /**
     * A location at an end of the street (side 1 at x1, side 2 at x2), facing into the street.
     */
    fun randomiseStreetEntrance(street: Street, side: Int = if (Random2.nextFloat() < 0.5f) 1 else 2): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.anchor = side
        location.x = if (side == StreetLocation.ID_START) street.x1 else street.x2
        location.z = street.randomiseZ()
        location.direction = if (side == StreetLocation.ID_START) 2 else 1
        return location
    }

    fun randomiseStreetLocation(street: Street): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.x = street.randomiseX()
        location.z = street.randomiseZ()
        location.direction = if (Random2.nextFloat() < 0.5f) 1 else 2
        return location
    }

    fun randomiseRoute(from: StreetLocation, to: StreetLocation): ArrayList<StreetLocation> {
        return router.buildRoute(from, to)
    }

    fun randomiseRouteFinish(man: Man, location: StreetLocation): StreetLocation {
        return doRandomiseRouteFinish(man, location, Random2.nextFloat() < 0.7f)
    }

    /**
     * A free chair of the open café while fewer guests sit there than its hour asks in good
     * weather; else a free entrance other than the start, or else a street end: with forward set,
     * the end that the man walks toward.
     */
    protected open fun doRandomiseRouteFinish(man: Man, location: StreetLocation?, forward: Boolean): StreetLocation {
        val cafe = streetLife.cafe
        if (cafe != null && location !is CafeChairLocation && cafe.isOpen && cafe.isGoodWeather() &&
            cafe.findBusyCount() < Math.round(cafe.findCurrentExpectedDensity() * cafe.getChairCount())) {
            cafe.randomiseChair(true)?.takeIf { !it.isBusy() }?.let { return it }
        }
        val gates = streetLife.entranceLocations.filter { it !== location && !it.isBusy() }
        if (gates.isNotEmpty() && Random2.nextFloat() < 0.3f) {
            return gates[(Random2.nextFloat() * gates.size).toInt()]
        }
        val road = location?.road
        val street = if (road is Street && streetLife.manStreetIndices.isNotEmpty() && Random2.nextFloat() < 0.5f) road else randomiseStreet()
        val side = if (forward && (man.getDirection() == 1 || man.getDirection() == 2)) man.getDirection() else if (Random2.nextFloat() < 0.5f) 1 else 2
        return randomiseStreetEntrance(street, side)
    }

    /**
     * Fills each wait area with a few waiting men, as many as the hour's density asks.
     */
    fun populateWaitAreas() {
        val density = densityController.findCurrentDensity()
        for (area in streetLife.waitAreas) {
            val n = Math.round(WAIT_AREA_MAX_MEN * density * Random2.nextFloat())
            for (i in 0 until n) {
                val man = randomise(ClassicManFactory.TYPE_PASSENGER)
                val location = area.randomizeSpawnLocation()
                man.selectStreetLocation(location)
                man.runScript(location.createEnterScript(man))
            }
        }
    }

    companion object {
        private const val AVERAGE_MAN_LIFE = 40000f
        private const val SURPRISE_CHANCE = 0.005f
        private const val WAIT_AREA_MAX_MEN = 4
    }
}
