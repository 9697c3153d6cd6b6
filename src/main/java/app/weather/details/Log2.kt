package app.weather.details

import app.weather.inspector.ColorFrameControl
import rs.lib.mp.pixi.DisplayObject

/**
 * One panel of the weather details card: its view ([getContainer]) is filled from the card's
 * moment model in [update] and coloured from the card in [onThemeChanged]. The card (the host) is
 * set before [start].
 */
abstract class Log2 {
    private var host: ColorFrameControl? = null

    fun getHost(): ColorFrameControl = checkNotNull(host) { "host not set" }

    fun setHost(value: ColorFrameControl) {
        host = value
    }

    abstract fun start()

    abstract fun stop()

    abstract fun getContainer(): DisplayObject

    abstract fun update()

    open fun onThemeChanged() {}
}
