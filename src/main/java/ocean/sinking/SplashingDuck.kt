/*
 * Duck at level 2, with drag and buoyancy scaled by size. Once on stage, it attaches a splash
 * emitter tuned by splashParams wind values.
 */
package ocean.sinking

import app.ocean.OceanLife
import app.ocean.Splash
import rand.Random2
import kotlin.math.max

class SplashingDuck(oceanLife: OceanLife, symbolName: String, info: Info) :
		OceanItem(oceanLife, symbolName, info) {

	init {
		level = 2
		loadSymbol("yolib/duck-08")
		// Sizes below 10 all use factor 1, so smaller ducks get the highest drag and buoyancy.
		val factor = max(info.size/10f, 1f)
		val k = factor * factor
		drag = 0.3f/k
		buoyancy = 0.65f/k
		waveFactor = 0.005f/factor
		waveFactor = speed * (1 + 0.1f * (Random2.nextFloat() - 0.5f))
	}

	override fun doStageAdded() {
		super.doStageAdded()
		// The splash is built in the renderer's GL callback, so this.splash is set only after that
		// callback runs.
		view.renderer.runOnGl {
			val splash = Splash(this)
			addChild(splash)
			this.splash = splash
			splash.emitter.setScale(0.75f)
			splash.emitter.setRotationRange(-80f, 10f)
			splash.lifespan = splashParams.windX/15
			splash.emitter.setSpeedFactor(splashParams.windY/(240f*splash.spriteHeight))
			// Places the splash 0.45 of the unscaled width back, on the waterline.
			splash.x = -width/scale * 0.45f
			splash.y = 0f
		}
	}

}
