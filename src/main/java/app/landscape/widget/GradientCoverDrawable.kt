/*
 * Draws one rectangle, meshWidth by meshHeight, as two triangles shaded by a gradient shader that
 * is compiled with a DIRECTION define. doInit checks the direction, acquires the shader, fills the
 * index list, declares a two-float vertex layout and builds the corners. doRender binds the shader
 * and sets the matrix, the blend mode, a colour from the colour transform and alpha, and the
 * on-screen position with its height before it draws. The direction is read only inside doInit, so
 * setDirection must run before init to have any effect, while setSize rebuilds the corners at any
 * time.
 */
package app.landscape.widget

import particles.GL
import particles.TriangleMesh
import rs.lib.mp.pixi.GlDisplayObject

class GradientCoverDrawable : GlDisplayObject() {
    private var direction = 4
    private var meshWidth = 200
    private var meshHeight = 200

    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val vertexBuffer = TriangleMesh()

    private fun createProgramAndUpload() {
        shader = renderer.getShaderFactory().acquire(
            renderer,
            "shaders/smooth_gradient_cover.glsl",
            setOf("DIRECTION " + direction)
        )
    }

    /**
     * The corners go (0,0), (w,0), (w,h), (0,h), so index triples 0-1-2 and 0-2-3 split the quad
     * along its diagonal.
     */
    private fun updateVertices() {
        vertices[0] = 0.0f
        vertices[1] = 0.0f
        vertices[2] = meshWidth.toFloat()
        vertices[3] = 0.0f
        vertices[4] = meshWidth.toFloat()
        vertices[5] = meshHeight.toFloat()
        vertices[6] = 0.0f
        vertices[7] = meshHeight.toFloat()
    }

    /**
     * The mesh is released only when GL setup has happened, and the base class disposes last.
     */
    override fun doDispose() {
        if (isGlInitialized) {
            vertexBuffer.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        // Only 3 and 4 are accepted, and any other value makes error() throw an
        // IllegalStateException before a shader is acquired.
        if (direction != 3 && direction != 4) {
            val message = "Unexpected direction = $direction"
            error(message)
        }
        createProgramAndUpload()
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        // Each vertex is two floats, x and y, which matches the eight-float corner array.
        vertexBuffer.getAttributeSizes().add(2)
        updateVertices()
    }

    override fun doRender(transform: FloatArray) {
        val program = shader ?: error("Required value was null.")
        program.bind()
        program.setMatrixUniform("uMVMatrix", transform, 1)
        // ONE with ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend, so the shader output is
        // expected to be premultiplied.
        GL.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA)

        // Three entries of the colour transform plus this object's own alpha are packed into
        // uColor.
        val cf = requestColorTransform()
        program.setVec2Uniform(
            "uColor",
            floatArrayOf(cf[4], cf[5], cf[6], alpha),
            1
        )

        val uiStage = stage ?: error("Required value was null.")
        val worldTransform = getWorldTransform()
        val globalX = worldTransform[2]
        // Entries 2 and 5 of the world transform serve as x and y, and y is flipped to a bottom
        // origin, so a stage height of 800 with a world y of 100 gives 700.
        val globalY = uiStage.height - worldTransform[5]
        val rangeHeight = meshHeight.toFloat()

        program.setVec2Uniform(
            "uData",
            floatArrayOf(globalX, globalY, rangeHeight, 0.0f),
            1
        )

        vertexBuffer.draw(
            vertices,
            indices,
            GL.TRIANGLES
        )
    }

    /**
     * Calls that pass the current size return early and skip rebuilding the vertices.
     */
    fun setSize(width: Int, height: Int) {
        if (meshWidth == width && meshHeight == height) {
            return
        }
        meshWidth = width
        meshHeight = height
        updateVertices()
    }

    fun setDirection(value: Int) {
        direction = value
    }

    companion object {
    }
}
