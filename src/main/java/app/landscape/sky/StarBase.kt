package app.landscape.sky

import app.bridge.Callback2
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.thread.Validator

/**
 * Base of the night sky's star sheet: a GL sheet over a pixel area that grows upwards from its
 * origin. Rows from [top] to [bottom] are still to be filled; a new width starts the sheet again.
 * Changes ask for one validation later on the sheet's thread.
 */
abstract class StarBase(protected val texture: PixiTexture) : GlDisplayObject() {
    var pixelWidth = 0
        private set
    protected var top = 0
    protected var bottom = 0
    var density = 1f
    private var play = false
    private val validator = Validator(Callback2 { doValidate() }, "StarBase")

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
    }

    fun setSize(width: Int, height: Int) {
        if (width != pixelWidth) {
            pixelWidth = width
            top = 0
            clearGeometry()
        }
        bottom = height
        invalidate()
    }

    fun invalidate() {
        validator.invalidate()
    }

    protected open fun doValidate() {}

    protected abstract fun clearGeometry()

    override fun doDispose() {
        validator.dispose()
        super.doDispose()
    }
}
