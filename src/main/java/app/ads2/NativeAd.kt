/*
 * Abstract native ad wrapping an opaque object, with public size fields and measurement.
 */
package app.ads2

import android.content.Context

abstract class NativeAd(private val native: Any) {
	@JvmField
	var width = 0

	@JvmField
	var height = 0
	abstract fun measure(context: Context): Int
}
