/*
 * The preload task loads the sprite tree, and doStart takes it, so both must run before attach,
 * since the train builders read it. Attaching creates the train container and arms a spawn
 * countdown on the renderer's ticker. Each time the countdown runs out, a new train is put at the
 * end of the rails. The trains list holds the trains on the rails: the shared exit listener drops
 * them from it, and the stop listener hands a stopped passenger train to the street life. doDetach
 * undoes the attach.
 */
package app.station

import rand.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.Task2
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The rails of the station: now and then a train comes out of the tunnel and runs across. A
 * passenger train stops at the platform, lets its passengers out into the street and leaves; a
 * goods train passes through.
 */
class TrainsPart : LandscapePart("trains") {
    /**
     * Held only from the preload until doStart, which clears it.
     */
    private var trainsLoadTask: TrainCollectionLoadTask? = null
    private lateinit var spriteTree: SpriteTree
    private lateinit var trainContainer: DisplayObjectContainer
    private val trains = ArrayList<Train>()
    /**
     * Milliseconds left until the next spawn; it is -1 until doAttach draws the first interval.
     */
    private var spawnTimer = -1L

    private val onTick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val dt = context.renderer.ticker.deltaMs
            spawnTimer -= dt
            // After each spawn a new interval is drawn, so at most one train is added per tick; an
            // interval of 90000 means the next train after 90 s of ticks.
            if (spawnTimer < 0) {
                spawn(hidden = true)
                spawnTimer = randomiseInterval()
            }
        }
    }

    private val onTrainExit = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The exit event carries no train, so the first listed train in state 2 is removed; if
            // there is none, nothing changes.
            val train = trains.firstOrNull { it.state == 2 } ?: return
            trains.remove(train)
        }
    }

    private val onTrainStop = object : EventListener<Train> {
        override fun onEvent(value: Train) {
            // The landscape is cast before the train type is checked, so this listener relies on
            // running inside a StationLandscape.
            val streetLife = (landscape as StationLandscape).streetLife
            if (value !is PassengerTrain) return
            // the people waiting on the platform board, and the train's passengers get off
            streetLife.disposeWaitingMen()
            streetLife.sendPassengersFromTrain(value)
        }
    }

    override fun doCreatePreloadTask(): Task2 {
        val task = TrainCollectionLoadTask(landscape)
        trainsLoadTask = task
        return task
    }

    override fun doStart() {
        super.doStart()
        // Throws if doStart runs without a preload task, or if the task produced no sprite tree.
        val task = checkNotNull(trainsLoadTask)
        spriteTree = checkNotNull(task.spriteTree)
        trainsLoadTask = null
    }

    override fun doAttach() {
        trainContainer = DisplayObjectContainer()
        trainContainer.name = "trains"
        container.addChild(trainContainer)
        // The first train comes only after a full random interval; populate is the way to show one
        // at once.
        spawnTimer = randomiseInterval()
        context.renderer.ticker.onTick.add(onTick)
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(onTick)
        // Each train's exit listener is removed before the train is disposed, and the list is
        // cleared afterwards.
        for (train in trains) {
            train.onExit.remove(onTrainExit)
            train.dispose()
        }
        trains.clear()
        container.removeChild(trainContainer)
    }

    /**
     * Puts one train on the rails at once, standing at the platform when it is a passenger train.
     */
    fun populate() {
        // A train is added only while none is on the rails, so repeated calls add at most one.
        if (trains.isEmpty()) spawn(hidden = false)
    }

    private fun spawn(hidden: Boolean) {
        val view = view
        // A draw below 0.6 makes a passenger train; any other draw makes a goods train.
        val train = if (Random2.nextFloat() < PASSENGER_CHANCE) createPassengerTrain() else createGoodsTrain()
        val direction = if (Random2.nextFloat() < 0.5f) 1 else 2
        train.setDirection(direction)
        train.setWorldZ(RAILS_Z * view.vectorScale)
        train.preferredVx = SPEED * view.vectorScale
        train.vx = train.preferredVx
        // A train with direction 2 enters at its left border, and one with direction 1 at its
        // right border.
        val startX = if (direction == 2) train.leftBorderX else train.rightBorderX
        // Populated trains stand at the stop point instead; with vectorScale 2 that is x 1200.
        train.setWorldX(if (hidden) startX else STOP_X * view.vectorScale)
        if (train is PassengerTrain) {
            train.stopX = STOP_X * view.vectorScale
            train.onStop.add(onTrainStop)
        }
        train.onExit.add(onTrainExit)
        // The train is listed before it starts, so the exit listener can find it.
        trains.add(train)
        trainContainer.addChild(train)
        train.start()
    }

    private fun createPassengerTrain(): PassengerTrain {
        val train = PassengerTrain(view)
        train.randomise()
        val factory = PassengerFactory(
            ClassicManFactory((landscape as StationLandscape).streetLife.creatureContext),
            MenDensityController(context)
        )
        val locoContainer = spriteTree.getDisplayObject("DieselLocomotive") as DisplayObjectContainer
        val headlight = checkNotNull(spriteTree.getDisplayObject("HeadLight"))
        train.addVan(DieselLocomotive(train, view, locoContainer, factory.randomiseEngineer(), headlight))
        // A draw of 0.9 gives 2.7, truncated to 2, so n is 4 carriages.
        val n = 2 + (Random2.nextFloat() * 3).toInt()
        for (i in 0 until n) {
            val dob = checkNotNull(spriteTree.getDisplayObject("Carriage"))
            val carriage = Carriage(train, spriteTree, view, dob, factory)
            // With n 3, carriage 0 is marked first and carriage 2 last; a middle carriage is
            // neither.
            carriage.first = i == 0
            carriage.last = i == n - 1
            carriage.randomise()
            train.addVan(carriage)
        }
        return train
    }

    private fun createGoodsTrain(): Train {
        val train = Train(view, "goods")
        val factory = ClassicManFactory((landscape as StationLandscape).streetLife.creatureContext)
        val engineer = PassengerFactory(factory, MenDensityController(context)).randomiseEngineer()
        val locoContainer = spriteTree.getDisplayObject("DieselLocomotive") as DisplayObjectContainer
        val headlight = checkNotNull(spriteTree.getDisplayObject("HeadLight"))
        train.addVan(DieselLocomotive(train, view, locoContainer, engineer, headlight))
        // A draw of 0.5 gives 4 more vans, so n is 8.
        val n = 4 + (Random2.nextFloat() * 8).toInt()
        for (i in 0 until n) {
            val van = GoodsVan(train, spriteTree, view, DisplayObjectContainer())
            van.randomise()
            train.addVan(van)
        }
        return train
    }

    private fun randomiseInterval(): Long {
        // A draw of 0.5 gives 60000 + 60000 = 120000 ms, two minutes.
        return (MIN_INTERVAL_MS + Random2.nextFloat() * INTERVAL_SPREAD_MS).toLong()
    }

    companion object {
        private const val PASSENGER_CHANCE = 0.6f
        private const val RAILS_Z = 1000f
        /**
         * Like RAILS_Z and SPEED, this is in vector units and is multiplied by the view's
         * vectorScale where it is used.
         */
        private const val STOP_X = 600f
        private const val SPEED = 0.3f
        private const val MIN_INTERVAL_MS = 60000f
        private const val INTERVAL_SPREAD_MS = 120000f
    }
}
