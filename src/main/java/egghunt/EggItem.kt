package egghunt

import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * An egg of the egg hunt, hidden in a landscape. It is placed at the landscape's vector
 * coordinates inside a clip of the scene; a tap marks the egg found in the landscape context's
 * hunt, and a found egg is no longer shown. Its colour follows the light at its distance
 * (DisplayObject.distance, set by the caller).
 */
class EggItem(val egg: EggHuntModel.Egg, val view: LandscapeView) : DisplayObjectContainer() {
    private val body = ColorRect()
    private val tapListener = TapListener()
    private val tapHandler = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            view.context.eggHunt.markFound(egg)
        }
    }
    private val onHuntChange = rs.lib.mp.event.EventListener<Any?> { update() }

    init {
        name = "egg" + egg.id + "_mc"
        // Egg shape art is not in the tree: a small plain body, its bottom at the placing point.
        body.setColor(EGG_COLOR)
        body.setSize(EGG_WIDTH, EGG_HEIGHT)
        body.x = -EGG_WIDTH / 2
        body.y = -EGG_HEIGHT
        addChild(body)
    }

    /**
     * Puts the egg at (x, y) in the landscape's vector coordinates, converted into parent's space.
     * The caller adds the egg to parent.
     */
    fun placeAt(parent: DisplayObjectContainer, x: Float, y: Float) {
        val vs = view.vectorScale
        val p = MutablePoint(x * vs, y * vs)
        view.container.localToGlobal(p, p)
        parent.globalToLocal(p, p)
        this.x = p.x
        this.y = p.y
    }

    fun place(parent: DisplayObjectContainer, x: Float, y: Float) = placeAt(parent, x, y)

    private fun update() {
        isVisible = !egg.isFound
        if (!distance.isNaN()) {
            val ct = requestColorTransform()
            view.context.findColorTransform(ct, distance, "ground")
            applyColorTransform()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        setInteractive(true)
        tapListener.attach(this, tapHandler)
        view.context.eggHunt.onChange.add(onHuntChange)
        update()
    }

    override fun doStageRemoved() {
        view.context.eggHunt.onChange.remove(onHuntChange)
        tapListener.detach()
        super.doStageRemoved()
    }

    companion object {
        private const val EGG_COLOR = 0xf2c94c
        private const val EGG_WIDTH = 6f
        private const val EGG_HEIGHT = 8f
    }
}
