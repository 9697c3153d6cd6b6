/*
 * Decides when cloud shadows appear. A listener on landscape changes toggles the enabled flag, and
 * a timer runs only while the controller is both enabled and visible. Each tick spawns one idle
 * shadow and restarts the timer with a new random delay. Spawn requests go through runOrLoad,
 * which starts the atlas load on first use. It replays the stored request once loading finishes,
 * after the atlas has been handed to the spawner.
 */
package app.landscape.cloud

import random.MathUtil
import timer.DelayTimer
import app.bridge.Callback2
import app.bridge.FloatRange
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Loads the cloud shadow atlas and, while enabled and visible,
 * periodically spawns shadows on the clouds.
 */
class CumulusController(val box: CloudsPart) {
   private var loader: TextureAtlasLoadTask? = null
   private var onLoaded: Callback2? = null
   private var enabled = false
   private var visible = false
   private val timer = DelayTimer(1000)
   /**
    * Read through box on every access, never cached.
    */
   private val host
      get() = box.getCloudField()

   private val deltaListener = object : EventListener<DeltaEvent> {
      override fun onEvent(e: DeltaEvent) {
         // The fun setting is re-read only when a change marks everything as changed.
         if ((e.value as LandscapeContextDelta).allChanged) {
            setEnabled(
               box.landscape.isFunEnabled()
            )
         }
      }
   }

   private val timerListener = object : EventListener<Event?> {
      override fun onEvent(event: Event?) {
         // Each tick spawns one idle shadow and then schedules the next tick.
         spawnIdleShadow()
         restartTimer()
      }
   }

   init {
      timer.onTick.add(timerListener)
      val room = box.landscape
      room.changeEvent.add(deltaListener)
      setEnabled(room.isFunEnabled())
   }

   private val spawnIdleRunnable = object : Callback2 {
      override fun run() {
         box.getCloudField().getTicker().spawnIdle()
      }
   }

   private val spawnAllRunnable = object : Callback2 {
      override fun run() {
         // These conditions are checked when the request runs, which may be after a load has
         // finished.
         if (hasCloudySky() && host.isContentPlay) {
            box.getCloudField().getTicker().spawnAll()
         }
      }
   }

   /**
    * Spawns a shadow on an idle cloud, loading the atlas first if needed.
    */
   fun spawnIdleShadow() {
      runOrLoad(spawnIdleRunnable)
   }

   /**
    * Spawns shadows on all clouds when the sky is cloudy and the landscape is playing,
    * loading the atlas first if needed.
    */
   fun spawnAllShadows() {
      runOrLoad(spawnAllRunnable)
   }

   private fun runOrLoad(r: Callback2) {
      // The first request starts the load and is replayed when it finishes. Requests made during
      // loading, or after a failed load, are dropped.
      if (loader == null) {
         loadClouds(r)
      } else if (loader!!.isRunning) {
         // still loading
      } else if (loader!!.error != null) {
         // loading failed
      } else {
         r.run()
      }
   }

   private fun hasCloudySky(): Boolean {
      val sky = box.landscape.momentModel.weather.sky
      // Only these three cloud values count as cloudy.
      return sky.clouds.value == "partlyCloudy" || sky.clouds.value == "fair" || sky.clouds.value == "mostlyCloudy"
   }

   private fun loadClouds(r: Callback2) {
      if (loader != null) return
      onLoaded = r
      val stage = box.requireStage()
      loader = TextureAtlasLoadTask(stage.renderer, "landscape/sky/amelie_clouds", 4).apply {
         onFinishCallback = loadCallback
         start()
      }
   }

   private fun restartTimer() {
      // spawn next cloud after some time
      val delay = (MathUtil.randomInRange(FloatRange(0f, 40f * 60)) * 1000).toLong()
      timer.setDelay(delay)
      timer.start()
   }

   private val loadCallback = object : Task2.FinishCallback {
      override fun onFinish(event: TaskEvent) {
         val task = checkNotNull(loader)
         if (task.isCancelled) return
         // The atlas is stored before the request runs because spawnCloud reads it. A null sprite
         // tree returns here, and the request never runs.
         box.getCloudField().getTicker().atlas = task.spriteTree ?: return
         onLoaded?.run()
      }

   }

   private fun setEnabled(f: Boolean) {
      if (enabled == f) return
      enabled = f
      updateTimerState()
   }

   private fun updateTimerState() {
      val running = enabled && visible
      // The timer runs only while enabled and visible are both true. For example, hiding the
      // controller while it is enabled stops the timer, and showing it again restarts the timer
      // with a new random delay.
      if (timer.isRunning == running) return
      if (running) {
         restartTimer()
      } else {
         timer.stop()
      }
   }

   fun dispose() {
      timer.onTick.remove(timerListener)
      box.landscape.changeEvent.remove(deltaListener)
      // Cancelling makes loadCallback return without touching the spawner.
      loader?.cancel()
   }

   fun setVisible(f: Boolean) {
      if (visible == f) return
      visible = f
      updateTimerState()
   }
}
