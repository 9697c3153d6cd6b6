/*
 * Singleton function object that builds a new EmptyLandscape on every call.
 */
package app.scene.registry

import app.sky.EmptyLandscape

object SkyLandscapeFactory : () -> EmptyLandscape {
	override fun invoke(): EmptyLandscape {
		return  EmptyLandscape()
	}
}
