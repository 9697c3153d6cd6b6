/*
 * Singleton function object that builds a new SeasonLandscape on every call.
 */
package app.scene.registry

import app.landscape.parts.SeasonLandscape

object SeasonFactory: () -> SeasonLandscape {
	override fun invoke(): SeasonLandscape {
		return SeasonLandscape()
	}
}
