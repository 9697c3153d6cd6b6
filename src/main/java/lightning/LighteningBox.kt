/*
 * Draws lightning bolts on a sky layer in response to thunderbolt signals from
 * landscape.waterColors, whose listeners are attached only while the content is visible. The
 * texture atlas loads lazily on the first bolt start, and flashes are ignored until that load has
 * finished without error. Each flash adds a bolt body keyed by the event's uin, placed across the
 * width and cycled through six atlas regions. The finish event removes that body, and doLayout
 * scales each body to the layer's height.
 */
package lightning

import util.TextBreaker
import skyview.Sky
import skyview.SkyLayer as SkyPart
import log.Log2
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class LighteningBox(sky: Sky) : SkyPart(sky) {
	private lateinit var atlas: TextureAtlas
	/**
	 * Null until the first bolt start or loadTexture call; once set it is reused, even after a
	 * failed load.
	 */
	private var texture: TextureAtlasLoadTask? = null
	private val boltToLightening = HashMap<String, LighteningBody>()
	/**
	 * Holds the per-bolt shrink chosen in doLayout; an entry is dropped together with its bolt on
	 * finish.
	 */
	private val boltToShrink = HashMap<String, Float>()
	/**
	 * Region numbers run from 2 to 7: the flash uses index + 1, and the index then wraps from 7
	 * back to 1.
	 */
	private var lighteningIndex = 1

	private val startListener = BoltStartListener()
    private val flashListener = BoltFlashListener()
    private val finishListener = BoltFinishListener()
    private val progressListener = BoltProgressListener()
	/**
	 * On success the atlas is taken from the task. On failure only a log line is written and atlas
	 * stays uninitialized, which the flash handler avoids by checking task.error.
	 */
	private val textureListener = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = texture ?: error("Required value was null.")
            if (task.error == null) {
                atlas = checkNotNull(task.spriteTree)
            } else {
                Log2.info("LighteningBox texture load error...\n" + task.error)
            }
        }
    }

	private inner class BoltStartListener: EventListener<Any?> {
		fun handleBolt(event: ThunderboltEvent) {
	        if (texture == null) {
	            loadTexture()
	        }
	    }
		override fun onEvent(event: Any?) {
            handleBolt(event as ThunderboltEvent)
        }
	}

	private inner class BoltFlashListener: EventListener<Any?> {
		fun handleBoltFlash(event: ThunderboltEvent) {
	        if (texture == null) {
	            return
	        }
	        val info = event.info
	        val task = texture ?: error("Required value was null.")
	        // Flashes that arrive during loading or after a failed load are dropped, so atlas is
	        // read only once it has been set.
	        if (task.isRunning) {
	            return
	        }
	        if (task.error != null) {
	            return
	        }
	        val region = atlas.getRegion("lightening_" + (lighteningIndex + 1).toString())
	        val bitmap = TextureBitmap(region)
	        lighteningIndex++
	        if (lighteningIndex == 7) {
	            lighteningIndex = 1
	        }
	        val lightening = LighteningBody(bitmap)
	        // Looked up by info.uin, the same key used for storage.
	        val previousLightening = boltToLightening[info.uin]
	        if (previousLightening != null) {
	            Log2.info("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
	            if (previousLightening.parent != null) {
	                removeChild(previousLightening)
	            }
	        }
			// A duplicate uin replaces the earlier entry, whose body was taken off stage above.
			boltToLightening[info.uin] = lightening
	        addChild(lightening)
	        // Maps position -1..1 to 0..width and centres the unscaled bitmap there; position 0
	        // puts its centre at width / 2.
	        lightening.x = width * (info.position + 1) / 2f - bitmap.width / 2f
	        invalidate()
	    }
		override fun onEvent(event: Any?) {
			handleBoltFlash(event as ThunderboltEvent)
		}
	}

	private inner class BoltFinishListener: EventListener<Any?> {
		fun handleBoltFinish(event: ThunderboltEvent) {
	        if (texture == null) {
	            return
	        }
	        val info = event.info
	        val lightening = boltToLightening[info.uin] ?: return
			if (lightening.parent != null) {
	    		removeChild(lightening)
			} else {
				Log2.info("LighteningBox.onBoltFinish(), lightening parent not found, uin=${info.uin}")
			}
	        boltToLightening.remove(info.uin)
	        boltToShrink.remove(info.uin)
	    }
		override fun onEvent(event: Any?) {
			handleBoltFinish(event as ThunderboltEvent)
		}
	}

	private inner class BoltProgressListener: EventListener<Any?> {
		fun handleBoltProgress(event: ThunderboltEvent) {
			if (texture == null) {
	            return
	        }
		}
		override fun onEvent(event: Any?) {
			handleBoltProgress(event as ThunderboltEvent)
		}
	}

	override fun doContentVisible(value: Boolean) {
        val thunderSignals = landscape.waterColors
        // Listeners are added when the content is shown and removed when it is hidden, in matching
        // pairs.
        if (value) {
            thunderSignals.startSignal.add2(startListener)
            thunderSignals.flashSignal.add2(flashListener)
            thunderSignals.finishSignal.add2(finishListener)
            thunderSignals.progressSignal.add2(progressListener)
            // Bodies are taken off stage and the map is cleared, since their finish events may
            // have been missed while hidden.
            for (s in boltToLightening.keys) {
                val lightening = boltToLightening[s] ?: error("Required value was null.")
                if (lightening.parent != null) {
                    removeChild(lightening)
                }
            }
            boltToLightening.clear()
            boltToShrink.clear()
        } else {
			thunderSignals.startSignal.remove2(startListener);
			thunderSignals.flashSignal.remove2(flashListener);
			thunderSignals.finishSignal.remove2(finishListener);
            thunderSignals.progressSignal.remove2(progressListener)
        }
    }

	override fun doLayout() {
	    for (s in boltToLightening.keys) {
			val lightening = boltToLightening[s] ?: error("Required value was null.")
			// The scale fits the body to 105% of the layer height; for example, height 400 and
			// body 840 give 0.5, or 0.3 with a shrink of 0.2.
			var scale = (height + height * 0.05f) / lightening.body.height
			val random = Random2
			// About 40% of bolts shrink by up to 0.5 for variety; the value is picked once per bolt
			// and kept across layout passes.
			val shrink = boltToShrink.getOrPut(s) {
				if (random.nextFloat() < 0.4f) random.nextFloat() / 2 else 0f
			}
			scale -= shrink
	        lightening.scaleX = scale
	        lightening.scaleY = scale
	        // Shifts the body up by 10% of its unscaled height, so its top starts above the layer.
	        lightening.y = -lightening.body.height * 0.1f
	    }
	}

	/**
	 * Reads atlas, so it throws while the atlas is not loaded; isAtlasLoaded tells whether it may
	 * be called.
	 */
	fun createBolt(i: Int): LighteningBody {
	    val region = atlas.getRegion("lightening_" + i.toString())
	    val bitmap = TextureBitmap(region)
	    return LighteningBody(bitmap)
	}
	fun isAtlasLoaded(): Boolean = this::atlas.isInitialized

	/**
	 * Returns the existing task if there is one, so the atlas is requested only once; sky.stage
	 * must be set.
	 */
	fun loadTexture(): TextureAtlasLoadTask {
        val existing = texture
        if (existing != null) {
            return existing
        }
        val stage = sky.stage ?: error("Required value was null.")
        val renderer = stage.renderer
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        // Stored before start because textureListener reads texture and throws if it is null.
        texture = task
        task.onFinishCallback = textureListener
        task.start()
        return task
    }

    companion object {
    }

}
