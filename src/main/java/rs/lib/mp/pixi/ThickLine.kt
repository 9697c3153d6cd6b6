/*
 * Draws a line segment as a four-vertex quad offset on both sides of the segment by thickness,
 * using the simple shader. Vertices are computed in doInit and again whenever an endpoint changes
 * after GL init. doRender binds the shader, sets the transform and color uniforms, enables
 * blending and draws the two indexed triangles.
 */
package rs.lib.mp.pixi

import particles.GL
import particles.TriangleMesh
import particles.Vector2

/**
 * Two-triangle quad mesh used to render wide lines between [startPoint] and [endPoint].
 */
class ThickLine: GlDisplayObject() {
    private val vertices = FloatArray(8)
    /**
     * Triangles 0-1-2 and 2-3-0 together cover the quad.
     */
    private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)
    private val mesh = TriangleMesh()
    var startPoint: Vector2 = Vector2()
        set(value) {
            // Before GL init, only the field is stored; doInit computes the vertices later.
            if (field == value) return
            field = value
            if (isGlInitialized) {
                requestUpdate()
            }
        }
    var endPoint: Vector2 = Vector2()
        set(value) {
            if (field == value) return
            field = value
            if (isGlInitialized) {
                requestUpdate()
            }
        }
    /**
     * Changing thickness alone does not recompute the vertices; that waits for an endpoint change.
     */
    var thickness = 1f

    init {
        setColor(0x317eba)
        // Each vertex has one two-float position attribute.
        mesh.attributeSizes.add(2)
    }

    /**
     * Recomputes the quad corners, offset perpendicular to the line by [thickness].
     */
    private fun requestUpdate() {
        val p0 = startPoint
        val p1 = endPoint
        // dir is used as the unit offset perpendicular to the segment, scaled by thickness on each
        // side.
        val dir = p1.minus(p0).swap().multiply(Vector2(1f, -1f))
        dir.normalize()
        val point = p0.minus(dir.times(thickness))
        // Corners run start-minus, start-plus, end-plus, end-minus, so the index order traces the
        // quad's outline.
        vertices[0] = point.x
        vertices[1] = point.y
        val point2 = p0.plus(dir.times(thickness))
        vertices[2] = point2.x
        vertices[3] = point2.y
        val point3 = p1.plus(dir.times(thickness))
        vertices[4] = point3.x
        vertices[5] = point3.y
        val point4 = p1.minus(dir.times(thickness))
        vertices[6] = point4.x
        vertices[7] = point4.y
    }

    override fun doDispose() {
        if (this.isGlInitialized) {
            // The mesh is disposed only if GL setup ran.
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/simple.glsl")
        requestUpdate()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        val shader = requireShader()
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        GL.enable(GL.BLEND)
        // The source factor ONE expects a color whose RGB is already multiplied by alpha.
        GL.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA)
        val colorMultipliers = requestColorTransform()
        // RGB come from positions 4-6 of the returned array, and alpha comes from this object's
        // alpha.
        shader.setVec4Uniform("col", floatArrayOf(colorMultipliers[4], colorMultipliers[5], colorMultipliers[6], alpha), 1)
        mesh.draw(vertices, null, GL.TRIANGLES)
    }

    companion object
}
