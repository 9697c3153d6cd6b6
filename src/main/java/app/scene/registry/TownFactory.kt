/*
 * Singleton function object that builds a new TownLandscape on every call.
 */
package app.scene.registry

import elrolin.TownLandscape

object TownLandscapeFactory: () -> TownLandscape {
	override fun invoke(): TownLandscape {
		return TownLandscape()
	}
}
