/*
 * Registers a no-argument factory for each built-in landscape in the context's effects map, keyed
 * by landscape id, so a caller can look up an id and invoke the stored function to get a fresh
 * landscape.
 */
package app.scene.registry

import app.sound.SoundManager
import landscape2.LandscapeContext
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.model.location.moment.MomentModel

/**
 * Landscape context that registers the factories of the built-in landscapes by landscape id.
 */
class LandscapeContextImpl(renderer: MpPixiRenderer, momentModel: MomentModel, soundManager: SoundManager) : LandscapeContext(renderer, momentModel, soundManager) {
	init {
		// The map is filled during construction, so every id is available once the constructor
		// returns; keys must match exactly, and putting an id twice keeps only the later factory.
		val map = getEffects().map

		// VillageLandscapeFactory names that class's companion object, which is the function value
		// stored here.
		map["com.yowindow.village"] = VillageLandscapeFactory
		map["com.yowindow.village2"] = SummerFactory
		map["com.yowindow.sky"] = SkyLandscapeFactory
		map["com.yowindow.town"] = TownLandscapeFactory
		map["com.yowindow.seaside"] = SeasonFactory
		map["com.yowindow.airport"] = AirportFactory
		map["com.yowindow.oriental"] = OrientalFactory
		map["com.yowindow.valley"] = ValleyFactory
		map["com.yowindow.americana"] = AmericanaFactory
		map["com.yowindow.station"] = StationFactory
		map["com.yowindow.ocean"] = OceanLandscapeFactory
	}
}
