/*
 * Singleton function object that builds a new AmericanaLandscape on every call.
 */
package app.scene.registry

import app.americana.AmericanaLandscape

object AmericanaFactory: () -> AmericanaLandscape {
	override fun invoke(): AmericanaLandscape {
		return AmericanaLandscape()
	}
}
