/*
 * Holds one cloud as a single child bitmap from an atlas texture. Its scale comes from a pseudo
 * depth through the owning CloudField's pseudoScale, which also sets how fast the field's wind
 * moves it.
 */
package app.landscape.cloud

import rs.lib.mp.pixi.BitmapData
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class Cloud(private val host: CloudField, texture: BitmapData) : DisplayObjectContainer() {
    var body: TextureBitmap = TextureBitmap(texture)
    private var pseudoZ = 0f
    var shadow: CloudShadow? = null
    val image: TextureBitmap
        get() = body

    init {
        this.body.name = "cloud_body"
        this.addChild(this.body)
    }

    fun getEffect(): CloudShadow? {
        return this.shadow
    }

    override fun doDispose() {
        this.shadow?.dispose()
        this.shadow = null
    }

    fun setEffect(effect: CloudShadow?) {
        this.shadow = effect
    }

    fun getHeight(): Float {
        return this.body.getHeight() * this.getScaleX()
    }

    override fun getPseudoZ(): Float {
        return this.pseudoZ
    }

    fun getSpeed(): Float {
        return this.host.pseudoScale(this.pseudoZ) * this.host.getSpeed()
    }

    fun getWidth(): Float {
        return this.body.getWidth() * this.getScaleX()
    }

    /**
     * Both axes get the field's pseudoScale of this depth, so getWidth, getHeight and getSpeed all
     * follow it; pseudoZScale 4000 at pseudoZ 2000 gives scale 2.
     */
    override fun setPseudoZ(pseudoZ: Float) {
        val scale = this.host.pseudoScale(pseudoZ)
        this.setScaleX(scale)
        this.setScaleY(scale)
        this.pseudoZ = pseudoZ
    }
}
