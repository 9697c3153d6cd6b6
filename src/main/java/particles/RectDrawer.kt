/*
 * Draws rectangles through a TriangleMesh whose vertices each carry a 2-float position and a
 * 2-float texture coordinate, emitted corner by corner as (x,y), (right,y), (x,bottom),
 * (right,bottom).
 */
package particles

import rs.lib.mp.pixi.Rect2

open class RectDrawer {
    /**
     * Floats per vertex: two for position plus two for uv, matching the two attribute sizes added
     * in init.
     */
    private val componentCount = 4
    private val batch = TriangleMesh()

    init {
        batch.getAttributeSizes().add(2)
        batch.getAttributeSizes().add(2)
    }

    fun flush() {
        batch.release()
    }

    fun drawRect(x: Float, y: Float, w: Float, h: Float) {
        // Maps the full 0..1 texture range onto the rectangle.
        drawQuad(Rect2(x, y, w, h), Rect2(0.0f, 0.0f, 1.0f, 1.0f))
    }

    fun drawQuad(transform: Rect2, tex_transform: Rect2) {
        val attribute_values = floatArrayOf(
            transform.x, transform.y, tex_transform.x, tex_transform.y,
            transform.right, transform.y, tex_transform.right, tex_transform.y,
            transform.x, transform.bottom, tex_transform.x, tex_transform.bottom,
            transform.right, transform.bottom, tex_transform.right, tex_transform.bottom
        )

        batch.draw(attribute_values, componentCount)
    }
}
