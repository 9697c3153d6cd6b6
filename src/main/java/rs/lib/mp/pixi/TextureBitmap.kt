/*
 * A display node that draws a region of a texture as a quad, holding per-vertex color multipliers
 * and offsets and optional explicit corner positions. Its scale normally folds in the base
 * texture's scale unless ignoresTextureScale is set. Width and height are the region size times
 * scale, while setSize, setWidth and setHeight write corners and reset scale. updateColorTransform
 * merges its own and the parent's transforms and copies the result into all four vertices. doAdded
 * rejects a texture that its manager no longer registers.
 */
package rs.lib.mp.pixi

import kotlin.math.abs
import rs.lib.mp.color.ColorTransform

/**
 * Scene-graph bitmap node backed by a [RegionImage].
 */
open class TextureBitmap(
    initialSource: RegionImage?,
    private val ignoresTextureScale: Boolean = false
) : DisplayObjectContainer(), Sizeable {
    /**
     * May be null; reading textureSource while it is null throws.
     */
    private var source: RegionImage? = initialSource
    var textureSource: RegionImage
        get() = source ?: error("Required value was null.")
        set(value) {
            assignTextureSource(value)
        }

    /** Preserve source aspect ratio when setting [width]. */
    private var keepAspectRatio: Boolean = false

    /**
     * Quad corner positions as `[x0, y0, x1, y1, x2, y2, x3, y3]`.
     */
    var sizeCorners: FloatArray? = null
        private set
    /**
     * Per-vertex RGBA color multipliers, four floats per vertex.
     */
    val colorMultipliers: FloatArray = floatArrayOf(
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f
    )
    /** Per-vertex additive RGBA offsets with the same layout as [colorMultipliers]. */
    val colorOffsets: FloatArray = floatArrayOf(
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    )
    /** Mode value; [MAIN] means the value is taken from the source texture. */
    private var modeValue: Int = MAIN

    @JvmField
    var frameIndex: Int = 0

    init {
        isRenderable = true
        // E.g. a base texture with scale 2 starts this node at scale 2.
        if (initialSource != null && !ignoresTextureScale) {
            super.setScale(initialSource.baseTexture.scale)
        }
    }

    var mode: Int
        get() {
            var mode = this.modeValue
            if (mode == MAIN) {
                // With MAIN stored, the base texture's options are returned, or MAIN when there is
                // no source.
                mode = source?.baseTexture?.options ?: return MAIN
            }
            return mode
        }
        set(value) {
            modeValue = value
        }

    /**
     * True only when a source exists and its base texture is repeat.
     */
    fun getTextureReady(): Boolean = (source?.baseTexture?.isRepeat == true)

    fun assignTextureSource(value: RegionImage?) {
        // Reassigning does not reapply the base texture scale that init applied.
        if (source == value) return
        source = value
    }

    /**
     * colorTransform holds eight floats, four multipliers then four offsets; vertex i owns slots
     * i*4 to i*4+3, e.g. i=2 writes 8..11.
     */
    fun setVertexColorTransform(i: Int, colorTransform: FloatArray) {
        colorMultipliers[i * 4 + 0] = colorTransform[0]
        colorMultipliers[i * 4 + 1] = colorTransform[1]
        colorMultipliers[i * 4 + 2] = colorTransform[2]
        colorMultipliers[i * 4 + 3] = colorTransform[3]
        colorOffsets[i * 4 + 0] = colorTransform[4]
        colorOffsets[i * 4 + 1] = colorTransform[5]
        colorOffsets[i * 4 + 2] = colorTransform[6]
        colorOffsets[i * 4 + 3] = colorTransform[7]
    }

    fun setCorner(i: Int, x: Float, y: Float) {
        // The corner array is allocated on first use, so corners never set stay at (0, 0).
        val sizeCorners = sizeCorners ?: FloatArray(8).also { sizeCorners = it }
        sizeCorners[i * 2] = x
        sizeCorners[i * 2 + 1] = y
    }

    override fun getHeight(): Float {
        val source = this.source ?: return 0f
        val renderTexture = source.region ?: return 0f
        // abs keeps flipped nodes positive, e.g. scaleY -2 with region height 50 gives 100.
        return abs(scaleY * renderTexture.height)
    }

    override fun setHeight(value: Float) {
        // Width is read before scaleY is reset, so the corners use the current scaled width.
        val w = width
        setCorner(0, 0f, 0f)
        setCorner(1, w, 0f)
        setCorner(2, w, value)
        setCorner(3, 0f, value)
        scaleY = 1f
    }

    override fun setScale(value: Float) {
        val source = this.source
        if (ignoresTextureScale || source == null) {
            super.setScale(value)
        } else {
            // E.g. value 0.5 with base texture scale 2 applies 1.0.
            super.setScale(value * textureSource.baseTexture.scale)
        }
    }

    override fun getWidth(): Float {
        val source = this.source ?: return 0f
        val renderTexture = source.region ?: return 0f
        return abs(scale * renderTexture.width)
    }

    override fun setWidth(value: Float) {
        val scaleX = if (keepAspectRatio && value != 0f) {
            value / value
        } else {
            1f
        }
        // Corner 0 is left unchanged; the other three come from the new width and the current
        // scaled height.
        val h = height * scaleX
        setCorner(1, value, 0f)
        setCorner(2, value, h)
        setCorner(3, 0f, h)
        this.scaleX = 1f
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) {
            return super.hitTest(x, y)
        }
        // Without hitRect, the test uses the unscaled region size, and edges are excluded, e.g.
        // region width 100 and x=100 gives false.
        val w: Float
        val h: Float
        val source = this.source
        if (source != null) {
            val renderTexture = source.region
            w = renderTexture.width.toFloat()
            h = renderTexture.height.toFloat()
        } else {
            w = width
            h = height
        }
        return x > 0f && x < w + 0f && y > 0f && y < h + 0f
    }

    override fun setSize(width: Float, height: Float) {
        setCorner(0, 0f, 0f)
        setCorner(1, width, 0f)
        setCorner(2, width, height)
        setCorner(3, 0f, height)
        // Calls super directly so the base texture scale is not multiplied in again.
        super.setScale(1f)
    }

    override fun doAdded() {
        var t = this.source
        if (t != null) {
            val baseTexture = t.baseTexture
            // Adding with an unregistered texture throws, listing every registered texture by name
            // and hash to aid diagnosis.
            if (!baseTexture.manager.containsTexture(baseTexture)) {
                val list = baseTexture.manager.textures
                var s = ""
                for (i in list.indices) {
                    val t = list[i] as PixiTexture
                    s += "texture, name=" + t.name + ", hash=" + t.hashCode() + "\n"
                }
                var msg = "texture is not registered, texture.name=${baseTexture.name}, disposed=${baseTexture.isDisposed}, baseTexture=${baseTexture.hashCode()}"
                msg += "\ntextures...\n$s"
                throw RuntimeException(msg)
            }
        }
        super.doAdded()
    }

    override fun updateColorTransform() {
        val composite = this.parent?.compositeColorTransform
        // With no parent composite it uses its own transform; with no own transform it uses the
        // parent's; with both it concatenates them into a reused buffer.
        val composite2 =
            if (composite == null) colorTransform.also { compositeColorTransform = null }
            else if (colorTransform == null) composite.also { compositeColorTransform = null }
            else {
                if (compositeColorTransform == null) {
                    compositeColorTransform = ColorTransform.create()
                }
                ColorTransform.concat(colorTransform, composite, compositeColorTransform!!)
            }
        // The flag is cleared even when there is no transform; the vertex arrays then keep their
        // previous values.
        isColorTransformInvalid = false
        if (composite2 == null) return
        setVertexColorTransform(0, composite2)
        setVertexColorTransform(1, composite2)
        setVertexColorTransform(2, composite2)
        setVertexColorTransform(3, composite2)
    }

    override fun wantHitTest(): Boolean = true

    companion object {
        const val MAIN = 1
    }
}
