/*
 * The companion object of an otherwise empty class is the factory, building a new VillageLandscape
 * on every call.
 */
package app.scene.registry

import app.landscape.hills.VillageLandscape

class VillageLandscapeFactory {
	companion object: () -> VillageLandscape {
		override fun invoke(): VillageLandscape {
			return VillageLandscape()
		}
	}

}
