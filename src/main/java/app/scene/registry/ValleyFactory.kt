/*
 * Singleton function object that builds a new ValleyLandscape on every call.
 */
package app.scene.registry

import app.valley.ValleyLandscape

object ValleyFactory: () -> ValleyLandscape {
	override fun invoke(): ValleyLandscape {
		return ValleyLandscape()
	}
}
