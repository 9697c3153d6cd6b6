/*
 * Abstract contract for one ad network: it holds a mutable network id and declares setters for
 * size, placement, listener, native ad and container, plus load, show and hide.
 */
package app.ads2

import android.view.View

abstract class AdNetworkAdapter(networkId: String) {
	var networkId: String
	init {
		this.networkId = networkId
	}

	abstract fun getName(): String?
	abstract fun getAdView(): View?
	abstract fun setListener(listener: AdListener)
	abstract fun setPlacement(placement: String?)
	abstract fun setWidth(width: Int)
	abstract fun setHeight(height: Int)
	abstract fun load()
	abstract fun show()
	abstract fun hide()
	abstract fun setNativeAd(nativeAd: NativeAd?)
	abstract fun setContainer(container: AdContainer?)
}
