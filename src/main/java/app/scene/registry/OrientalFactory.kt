/*
 * Singleton function object that builds a new OrientalLandscape on every call.
 */
package app.scene.registry

import app.oriental.OrientalLandscape

object OrientalFactory: () -> OrientalLandscape {
	override fun invoke(): OrientalLandscape {
		return OrientalLandscape()
	}
}
