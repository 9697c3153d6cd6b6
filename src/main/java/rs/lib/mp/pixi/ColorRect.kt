/*
 * Draws a solid-colour rectangle by giving each of its four vertices a colour through per-vertex
 * colour offsets, starting as a white 1×1 rectangle. Width and height are measured from the
 * extents of the corner coordinates in sizeCorners. updateColorTransform merges the parent's
 * composite colour transform with this object's own and writes the result into all four vertices.
 * The setVertexColor family sets one vertex directly and drops the object's own colour transform
 * first.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorTransform

open class ColorRect : TextureBitmap(null as RegionImage?) {

    init {
        setColor(0xFFFFFF)
        setSize(1f, 1f)
    }

    /**
     * Corners are stored as x,y pairs, so the odd indices are the four y values. Corners (0,0),
     * (10,0), (10,5), (0,5) give a height of 5 - 0 = 5.
     */
    override fun getHeight(): Float {
        val corners = sizeCorners ?: throw IllegalStateException("Required value was null.")
        return FloatMath.INSTANCE.max(corners[1], corners[3], corners[5], corners[7]) - FloatMath.INSTANCE.min(corners[1], corners[3], corners[5], corners[7])
    }

    override fun setHeight(value: Float) {
        // Goes through setSize so the current width is kept.
        setSize(width, value)
    }

    /**
     * Uses the even indices, which hold the x values. For the corners in the getHeight example the
     * width is 10 - 0 = 10.
     */
    override fun getWidth(): Float {
        val corners = sizeCorners ?: throw IllegalStateException("Required value was null.")
        return FloatMath.INSTANCE.max(corners[0], corners[2], corners[4], corners[6]) - FloatMath.INSTANCE.min(corners[0], corners[2], corners[4], corners[6])
    }

    override fun setWidth(value: Float) {
        setSize(value, height)
    }

    override fun updateColorTransform() {
        val parentCt = parent?.compositeColorTransform
        val compositeColorTransform: FloatArray?;
        // With no parent composite, this object's own transform is used as is and no composite
        // buffer is kept.
        if (parentCt == null) {
            compositeColorTransform = this.colorTransform
            this.compositeColorTransform = null
        } else if (this.colorTransform == null) {
            this.compositeColorTransform = null
            compositeColorTransform = parentCt
        } else {
            // The composite buffer is created only on the first call that needs it and is reused
            // on later calls.
            if (this.compositeColorTransform == null) this.compositeColorTransform = ColorTransform.create();
            compositeColorTransform = ColorTransform.concat(this.colorTransform, parentCt, this.compositeColorTransform)
        }
        // The flag is cleared before the null check, so having no transform at all still counts as
        // up to date. The vertices then keep the colours last written by the setVertexColor
        // methods.
        isColorTransformInvalid = false
        if (compositeColorTransform == null) return
        setVertexColorTransform2(0, compositeColorTransform)
        setVertexColorTransform2(1, compositeColorTransform)
        setVertexColorTransform2(2, compositeColorTransform)
        setVertexColorTransform2(3, compositeColorTransform)
    }

    /**
     * Each vertex owns four floats in each array, so vertex 2 uses indices 8..11. The multipliers
     * are zeroed, transform entries 4, 5 and 6 become the r, g and b offsets, and entry 3 becomes
     * the alpha offset.
     */
    fun setVertexColorTransform2(vi: Int, ct: FloatArray) {
        val i = vi * 4
        colorMultipliers[i + 0] = 0f     // r
        colorMultipliers[i + 1] = 0f     // g
        colorMultipliers[i + 2] = 0f     // b
        colorMultipliers[i + 3] = 0f     // a
        colorOffsets[i + 0] = ct[4]      // r
        colorOffsets[i + 1] = ct[5]      // g
        colorOffsets[i + 2] = ct[6]      // b
        colorOffsets[i + 3] = ct[3]      // a
    }

    open fun setVertexColor(vertexIndex: Int, rgb: Int) {
        setVertexColorWithAlpha(vertexIndex, rgb, 1f)
    }

    fun setVertexColorWithAlpha(vertexIndex: Int, rgb: Int, alpha: Float) {
        // With no own transform and no parent composite, updateColorTransform returns before it
        // touches the vertices, so the values written here are kept.
        setColorTransform(null)
        val i = vertexIndex * 4
        colorMultipliers[i + 0] = 0f     // r
        colorMultipliers[i + 1] = 0f     // g
        colorMultipliers[i + 2] = 0f     // b
        colorMultipliers[i + 3] = 0f     // a
        // Channels are scaled to 0..1. For example, 0x3366CC gives r = 51/255 = 0.2, g = 102/255 =
        // 0.4 and b = 204/255 = 0.8.
        colorOffsets[i + 0] = ((rgb shr 16 and 0xff) / 255f) // r
        colorOffsets[i + 1] = ((rgb shr 8 and 0xff) / 255f)  // g
        colorOffsets[i + 2] = ((rgb shr 0 and 0xff) / 255f)  // b
        colorOffsets[i + 3] = alpha                          // a
    }

    /**
     * Sets the color of the specified vertex from an ARGB value.
     * @param vertexIndex
     *
     * @param argb
     */
    fun setVertexColorArgb(vertexIndex: Int, argb: Int) {
        setColorTransform(null)
        val i = vertexIndex * 4
        colorMultipliers[i + 0] = 0f     // r
        colorMultipliers[i + 1] = 0f     // g
        colorMultipliers[i + 2] = 0f     // b
        colorMultipliers[i + 3] = 0f     // a
        colorOffsets[i + 0] = ((argb shr 16 and 0xff) / 255f) // r
        colorOffsets[i + 1] = ((argb shr 8 and 0xff) / 255f)  // g
        colorOffsets[i + 2] = ((argb shr 0 and 0xff) / 255f)  // b
        // The 0xff mask keeps alpha in 0..255 even when a set top bit makes the Int negative and
        // shr keeps the sign. For example, 0x80FF0000 gives a ≈ 0.502, r = 1, g = 0 and b = 0.
        colorOffsets[i + 3] = ((argb shr 24 and 0xff) / 255f) // a
    }
}
