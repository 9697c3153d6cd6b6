package rs.lib.mp.pixi

import android.opengl.Matrix
import particles.ShaderProgram

/**
 * A display object that draws itself with GL: doInit runs once before its first render, then
 * doRender gets the renderer's matrix combined with the world transform.
 */
open class GlDisplayObject : DisplayObject() {
    var shader: ShaderProgram? = null
    private var initialized = false
    private val world = FloatArray(16)
    private val transform = FloatArray(16)

    val renderer: MpPixiRenderer
        get() = requireStage().renderer

    /** Whether doInit has run (on the first render). */
    val isGlInitialized: Boolean
        get() = initialized

    fun requireShader(): ShaderProgram = checkNotNull(shader) { "shader is null, $this" }

    protected open fun doInit() {
    }

    fun render(renderer: MpPixiRenderer, matrix: FloatArray) {
        if (!initialized) {
            initialized = true
            doInit()
        }
        // worldTransform is [a, b, tx, c, d, ty, 0, 0, 1]; GL wants a column-major 4x4.
        val wt = worldTransform
        Matrix.setIdentityM(world, 0)
        world[0] = wt[0]
        world[4] = wt[1]
        world[12] = wt[2]
        world[1] = wt[3]
        world[5] = wt[4]
        world[13] = wt[5]
        Matrix.multiplyMM(transform, 0, matrix, 0, world, 0)
        doRender(transform)
    }
}
