/*
 * Singleton function object that builds a new SummerLandscape on every call.
 */
package app.scene.registry

import app.summer.SummerLandscape

object SummerFactory : () -> SummerLandscape {
	override fun invoke(): SummerLandscape {
		return SummerLandscape()
	}
}
