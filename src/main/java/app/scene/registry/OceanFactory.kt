/*
 * Singleton function object that builds a new OceanLandscape on every call.
 */
package app.scene.registry

import app.ocean.OceanLandscape

object OceanLandscapeFactory: () -> OceanLandscape {
	override fun invoke(): OceanLandscape {
		return OceanLandscape()
	}
}
