package rs.lib.mp.pixi

import particles.GL
import particles.TriangleMesh

/**
 * A filled circle of [radius] around the object's origin, drawn with GL as a fan of triangles in
 * the object's colour and alpha.
 */
class CircleRenderable : GlDisplayObject() {
    private val mesh = TriangleMesh()
    private var vertices = FloatArray(0)
    private var indices = ShortArray(0)
    var radius = 1f
        set(value) {
            if (field == value) return
            field = value
            if (isGlInitialized) update()
        }

    init {
        setColor(0xffffff)
        // Each vertex has two floats, x and y.
        mesh.attributeSizes.add(2)
    }

    /**
     * Rebuilds the centre and the rim points; the rim gets a point every 10 degrees.
     */
    private fun update() {
        val n = SEGMENTS
        vertices = FloatArray((n + 1) * 2)
        for (i in 0 until n) {
            val a = (2 * Math.PI * i / n)
            vertices[2 + i * 2] = (radius * Math.cos(a)).toFloat()
            vertices[3 + i * 2] = (radius * Math.sin(a)).toFloat()
        }
        indices = ShortArray(n * 3)
        for (i in 0 until n) {
            indices[i * 3] = 0
            indices[i * 3 + 1] = (1 + i).toShort()
            indices[i * 3 + 2] = (1 + (i + 1) % n).toShort()
        }
        mesh.setIndices(indices)
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/simple.glsl")
        update()
    }

    override fun doRender(transform: FloatArray) {
        val shader = requireShader()
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        GL.enable(GL.BLEND)
        GL.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA)
        val ct = requestColorTransform()
        shader.setVec4Uniform("col", floatArrayOf(ct[4], ct[5], ct[6], alpha), 1)
        mesh.draw(vertices, indices, GL.TRIANGLES)
    }

    companion object {
        private const val SEGMENTS = 36
    }
}
