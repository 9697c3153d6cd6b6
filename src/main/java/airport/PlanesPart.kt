/*
 * Drives the planes over the airport. A sprite atlas loads in the preload task, and every spawn
 * runs only once that atlas is set. A short timer fires spawnRandomPlane, which picks a takeoff or
 * a fly-over; when that plane's script ends, the plane is disposed and the short timer is armed
 * again. A separate long timer sends a smaller plane taxiing and re-arms itself on each tick.
 * Attach, play and detach start, stop or unhook both timers, while special events launch each kind
 * by hand.
 */
package airport

import core.WeightedValue
import timer.DelayTimer
import app.bridge.BuildFlags
import app.sound2.SoundPoolSound
import random.MathUtil
import random.WeightedPicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAnimation
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.script.Script
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

class PlanesPart(name: String, groundMc: String) : LandscapePart(name, groundMc) {
	private var spawnCount = 0
	/**
	 * Armed only by scheduleShortSpawn, which each finished takeoff or fly-over calls again.
	 */
	private val shortSpawnTimer: DelayTimer
	private val longSpawnTimer = DelayTimer(1000L, 1)
	/**
	 * Taxiing planes go in this layer, and takeoffs and fly-overs go in takeOffMc.
	 */
	private val taxiMc = LandscapePart("taxi_mc")
	val takeOffMc = LandscapePart("take_off")
	/**
	 * Makes the next short spawn use a delay of 1000 instead of a random one; reset on every
	 * attach.
	 */
	private var firstRun = true

	var soundController: SoundPoolSound? = null
		private set
	var atlas: SpriteTree? = null
		private set

	companion object {
		/**
		 * Shared by all instances; when true, neither timer is scheduled.
		 */
		private var disabled = false
		private val planeSkinNames = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
	}
	init {
		shortSpawnTimer = DelayTimer(1000L, 1)
		add(taxiMc)
		add(takeOffMc)
	}

	private val spawnListener = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			spawnRandomPlane()
		}
	}

	private val takeOffRunnable: Runnable = Runnable { takeOffPlane() }

	/**
	 * Each name must be a key in the loaded atlas, because createSkinnedPlane looks it up there.
	 */
	private val skinPicker = WeightedPicker(arrayOf(
		WeightedValue(1.0f, "elParaguas"),
		WeightedValue(0.5f, "blablaAir"),
		WeightedValue(1.0f, "repaJet"),
		WeightedValue(0.5f, "coronaAir"),
		WeightedValue(1.0f, "fairAir"),
		WeightedValue(0.2f, "fairAir2"),
		WeightedValue(0.5f, "oFloat"),
		WeightedValue(0.5f, "gotHigh"),
		WeightedValue(1.0f, "hotWings"),
		WeightedValue(1.0f, "untitled"),
		WeightedValue(1.0f, "airAsia")
	))

	/**
	 * Disposes the finished plane, then re-arms the short timer so the spawn cycle continues.
	 */
	private val onPlaneFinished: Script.FinishCallback = object : Script.FinishCallback {
		override fun onEvent(script: Script) {
			(script as PlaneScript).plane.dispose()
			scheduleShortSpawn()
		}
	}

	private val flyOverRunnable: Runnable = object : Runnable {
		override fun run() {
			val plane = createRandomPlane(takeOffMc)
			val actor = plane.actor
			val flip = isWindy()
			actor.scaleX = -1.0f
			actor.setWorldX(-actor.getWidth() / 2)
			// With vectorScale 1 and r in [0,1), 18 - 70*(1+r) puts the plane between -122 and
			// -52.
			val y = 18.0 - 70.0 * (1.0 + Math.random()) * vectorScale
			actor.setWorldY(y.toFloat())
			actor.setFlipX(flip)
			actor.vx = (if (plane.isBoing) 375f else 350f) * vectorScale
			actor.vy = 56f * vectorScale
			// With any wind, the plane starts just past the right edge and flies left.
			if (flip) {
				actor.setWorldX(view.landWidth.toFloat() + actor.getWidth() / 2)
				actor.vx = -actor.vx
			}
			plane.initSkinLabels()
			val script = PlaneLandingPart(plane)
			script.timer.setDelay(10L)
			script.setLeft(-actor.getWidth() / 2 - 200f * vectorScale)
			script.setRight(view.landWidth.toFloat() + actor.getWidth() / 2)
			script.setGroundY(18f * vectorScale)
			script.onFinishCallback = flyOverEndListener
			plane.playScript(script)
		}
	}

	private val flyOverEndListener: Script.FinishCallback = object : Script.FinishCallback {
		override fun onEvent(script: Script) {
			(script as PlaneScript).plane.dispose()
			scheduleShortSpawn()
		}
	}

	/**
	 * Re-arms the long timer on every tick, even when the atlas is still null and no taxi
	 * launches.
	 */
	private val longTimerListener = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			runIfAtlasLoaded(taxiRunnable)
			scheduleLongSpawn()
		}
	}

	private val taxiRunnable: Runnable = Runnable { taxiPlane() }

	private val disposePlaneListener = PlaneDisposeListener()

	/**
	 * Even odds between a takeoff and a fly-over.
	 */
	private fun spawnRandomPlane() {
		spawnCount++
		if (Math.random() < 0.5) {
			runIfAtlasLoaded(takeOffRunnable)
		} else {
			runIfAtlasLoaded(flyOverRunnable)
		}
	}

	fun triggerTakeOff() {
		runIfAtlasLoaded(takeOffRunnable)
	}

	private fun takeOffPlane() {
		val plane = createRandomPlane(takeOffMc)
		launchPlaneAcross(plane)
	}

	private fun taxiPlane() {
		val plane = createRandomPlane(taxiMc)
		val actor = plane.actor
		// Taxiing planes are drawn at two-thirds of the scale that takeoffs use.
		actor.scaleX = -0.6666667f
		actor.scaleY = 0.6666667f
		val toLeft = Math.random() < 0.5
		val offset = vectorScale * 100
		val animation = ScrollAnimation(actor)
		// With vectorScale 1, width 300 and landWidth 1000, offset is 100, the start is -250 and
		// scrollRange is 150 + 1000 + 100 = 1250, so the plane begins and ends fully off screen.
		animation.startScreenX = -actor.getWidth() / 2 - offset
		val viewWidth = view.landWidth.toFloat()
		animation.scrollRange = actor.getWidth() / 2 + viewWidth + offset
		animation.viewWidth = viewWidth
		animation.fadeDistance = offset
		var x = animation.startScreenX
		actor.setWorldX(x)
		actor.vx = vectorScale * 80
		if (toLeft) {
			x = animation.scrollRange
			actor.setWorldX(x)
			actor.vx = -actor.vx
		}
		plane.initSkinLabels()
		val y = 5f * vectorScale
		actor.setWorldY(y)
		actor.setFlipX(toLeft)
		plane.initSkinLabels()
		// Finishing a taxi re-arms no timer; only the long timer paces taxis.
		animation.onFinishCallback = disposePlaneListener
		plane.playScript(animation)
	}

	private fun launchPlaneAcross(plane: Plane) {
		val actor = plane.actor
		// Wind sets the direction: with any wind, the plane starts off the right edge, runs
		// leftward and is mirrored by setFlipX.
		val windy = isWindy()
		actor.scaleX = -1f
		actor.setWorldX(-actor.getWidth() / 2)
		actor.setWorldY(18f * vectorScale)
		actor.setFlipX(windy)
		actor.vx = 595f * vectorScale
		actor.vy = 0f
		if (windy) {
			actor.setWorldX(view.landWidth.toFloat() + actor.getWidth() / 2)
			actor.vx = -actor.vx
		}
		plane.initSkinLabels()
		val takeoffScript = TakeoffScript(plane)
		takeoffScript.timer.setDelay(10L)
		takeoffScript.setLeft(-actor.getWidth() / 2)
		takeoffScript.setRight(view.landWidth.toFloat() + actor.getWidth() / 2)
		takeoffScript.setLiftStart(400f * vectorScale)
		takeoffScript.onFinishCallback = onPlaneFinished
		plane.playScript(takeoffScript)
	}

	private fun isWindy(): Boolean {
		return context.getWindSpeed() > 0f
	}

	private fun createRandomPlane(parent: LandscapePart): Plane {
		val plane: Plane
		// Mostly an airline-skinned plane from the atlas, otherwise a plain model
		if (Math.random() < 0.6) {
			val skinName = skinPicker.next() as String
			plane = createSkinnedPlane(parent, skinName)
		} else {
			// floor(r * 4) for r in [0,1) yields 0 to 3, so the index stays inside the four plain
			// models.
			val index = Math.floor(Math.random() * planeSkinNames.size.toDouble()).toInt()
			plane = Plane(planeSkinNames[index])
			parent.add(plane)
		}
		plane.updateLight()
		return plane
	}

	/**
	 * Every launch except launchAerobus goes through here, because createSkinnedPlane fails while
	 * atlas is null.
	 */
	private fun runIfAtlasLoaded(runnable: Runnable) {
		if (atlas == null) return
		runnable.run()
	}

	/**
	 * Returns early for the disabled flag or a static landscape or sky; otherwise it draws a delay
	 * between 5000 and 20000.
	 */
	private fun scheduleShortSpawn() {
		if (disabled || BuildFlags.staticLandscape || BuildFlags.staticSky) return
		var seconds = MathUtil.randomBetween(5000f, 20000f)
		// the first plane after attach comes quickly
		if (firstRun) {
			firstRun = false
			seconds = 1000f
		}
		shortSpawnTimer.setDelay(seconds.toLong())
		shortSpawnTimer.start()
	}

	/**
	 * The delay is drawn between 30000 and 120000; unlike the short timer, a static sky does not
	 * stop taxis.
	 */
	private fun scheduleLongSpawn() {
		if (disabled || BuildFlags.staticLandscape) return
		val seconds = MathUtil.randomBetween(30000f, 120000f)
		longSpawnTimer.setDelay(seconds.toLong())
		longSpawnTimer.start()
	}

	/**
	 * Timers are armed here only when already playing, otherwise by doPlay(true); the tick
	 * listeners are hooked up either way.
	 */
	override fun doAttach() {
		firstRun = true
		spawnCount = 0
		if (isPlay()) {
			scheduleShortSpawn()
			scheduleLongSpawn()
		}
		shortSpawnTimer.onTick.add(spawnListener)
		longSpawnTimer.onTick.add(longTimerListener)
	}

	override fun doCreatePreloadTask(): Task2 {
		val atlasUrl = landscape.localPath + "/planes"
		val task = SpriteTreeDiskLoadTask(getRenderer(), atlasUrl, 4)
		task.onFinishCallback = object : Task2.FinishCallback {
			override fun onFinish(event: TaskEvent) {
				val result = task.spriteTree
				// Until this runs, atlas is null and runIfAtlasLoaded turns every spawn into a
				// no-op.
				atlas = result
			}
		}
		return task
	}

	/**
	 * Unhooking and stopping both timers keeps spawns from firing while detached.
	 */
	override fun doDetach() {
		shortSpawnTimer.onTick.remove(spawnListener)
		longSpawnTimer.onTick.remove(longTimerListener)
		shortSpawnTimer.stop()
		longSpawnTimer.stop()
	}

	override fun doDispose() {
		val sound = soundController
		if (sound != null) sound.dispose()
		soundController = null
		atlas?.dispose()
		atlas = null
	}

	override fun doInit() {
		soundController = SoundPoolSound(soundManager)
	}

	/**
	 * Pausing mutes the sound and stops both timers. Resuming unmutes and re-arms them, using the
	 * 1000 delay if firstRun has not been consumed since attach.
	 */
	override fun doPlay(play: Boolean) {
		val sound = soundController
		if (sound != null) sound.setMuted(!play)
		if (play) {
			scheduleShortSpawn()
			scheduleLongSpawn()
		} else {
			shortSpawnTimer.stop()
			longSpawnTimer.stop()
		}
	}

	override fun doStart() {
	}

	/**
	 * q takes off, w flies over and e taxis. A known name returns true even when no plane launches
	 * because the atlas is missing.
	 */
	override fun doSpecialEvent(name: String): Boolean {
		if (name == "q") {
			runIfAtlasLoaded(takeOffRunnable)
			return true
		} else if (name == "w") {
			runIfAtlasLoaded(flyOverRunnable)
			return true
		} else if (name == "e") {
			runIfAtlasLoaded(taxiRunnable)
			return true
		}
		return false
	}

	/**
	 * Adds the named atlas entry into the plane content; checkNotNull throws IllegalStateException
	 * when atlas is null.
	 */
	fun createSkinnedPlane(parent: LandscapePart, skinName: String): Plane {
		val plane = Plane("FantasyAerobus")
		parent.add(plane)
		
		val planeEntity = plane.actor.content as DisplayObjectContainer
		val atlas = checkNotNull(this.atlas)
		val skinContainer = atlas.addChildByKey(planeEntity, skinName) as DisplayObjectContainer
		skinContainer.name = "skin"
		
		val turbine = skinContainer.getChildByNameOrNull("turbine")
		val point = MutablePoint()
		// The turbine moves from the skin into the plane content, and its point is mapped through
		// global coordinates so it keeps its on-screen spot before it becomes the overlay.
		if (turbine != null) {
			turbine.localToGlobal(point, point)
			planeEntity.addChild(turbine)
			planeEntity.globalToLocal(point, point)
			turbine.x = point.x
			turbine.y = point.y
			plane.setOverlay(turbine)
		}
		
		val tailLabel = skinContainer.getChildByNameOrNull("tailLabel")
		val tailPaint = skinContainer.getChildByNameOrNull("tailPaint")
		// The tail paint masks the tail label, so the label shows only inside the paint.
		if (tailLabel != null && tailPaint != null) {
			tailLabel.mask = tailPaint
		}
		
		return plane
	}

	/**
	 * Always starts rightward from 400 scaled units in, with no wind check and without going
	 * through runIfAtlasLoaded.
	 */
	fun launchAerobus() {
		val plane = Plane(planeSkinNames[0])
		takeOffMc.add(plane)

		val actor = plane.actor
		actor.scaleX = -1f
		actor.setWorldX(400f * vectorScale)
		actor.setWorldY(18f * vectorScale)
		actor.vx = 595f * vectorScale
		actor.vy = 0f

		val takeoffScript = TakeoffScript(plane)
		takeoffScript.setFlyStart(-400f)
		takeoffScript.timer.setDelay(10L)
		takeoffScript.setLeft(-actor.getWidth() / 2)
		takeoffScript.setRight(view.landWidth.toFloat() + actor.getWidth() / 2)
		takeoffScript.setLiftStart(200f * vectorScale)
		takeoffScript.onFinishCallback = onPlaneFinished
		plane.playScript(takeoffScript)
	}

	/**
	 * Only ScrollAnimation scripts whose actor data is a Plane pass these casts.
	 */
	class PlaneDisposeListener : Script.FinishCallback {
		override fun onEvent(script: Script) {
			val animation = script as ScrollAnimation
			val actor = animation.actor
			(actor.data as Plane).dispose()
		}
    }
}
