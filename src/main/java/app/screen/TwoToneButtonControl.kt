package app.screen

import app.layout2.Control
import kotlin.math.floor
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject

/**
 * The small handle at the top of the landscape under the HUD: a light bar over a darker skin that
 * tells the HUD can be swiped. Placed by its centre ([setPosition]).
 */
class TwoToneButtonControl : Control() {
    private var skin: DisplayObject? = null
    private val bar = ColorRect()

    init {
        name = "topBar"
        bar.setColor(0xffffff)
        addChild(bar)
    }

    /** On the tablet screen the bar carries the title and the details line. */
    val titleControl by lazy { TitleControl() }
    val detailsControl by lazy { DetailsControl() }

    /** The display object that the screen puts in its HUD (the control itself). */
    fun getView(): Control = this

    fun setSkin(value: DisplayObject?) {
        skin?.let { removeChild(it) }
        skin = value
        if (value != null) addChildAt(value, 0)
        invalidate()
    }

    /** Centres the handle on x, its top at y. */
    fun setPosition(centerX: Int, y: Float) {
        validate()
        this.x = floor(centerX - width / 2f)
        this.y = y
    }

    override fun doLayout() {
        val scale = stage?.uiManager?.dpiScale ?: 1f
        val w = floor(32 * scale)
        val h = floor(4 * scale)
        val pad = floor(4 * scale)
        updateSize(w + 2 * pad, h + 2 * pad, false)
        bar.setSize(w, h)
        bar.x = pad
        bar.y = pad
        skin?.let { rs.lib.mp.pixi.DisplayUtil.setSizeOf(it, width, height) }
    }
}
