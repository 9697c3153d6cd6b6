package app.water

import gl.FrameBuffer
import particles.RectDrawer
import particles.ShaderProgram
import particles.Vector4
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture

/**
 * The long ("geo") waves of a water surface: an animation map (loaded from a file) is drawn each
 * frame, at the wave phase and scroll offset of the frame, into the first texture of the water
 * layer's frame buffer, which the water shader samples. Until the map is in, the texture stays
 * flat and the layer zeroes the long-wave height.
 */
class GeoWaveData {
    private var loadTask: DisplayNode? = null
    private var fbo: FrameBuffer? = null
    private var shader: ShaderProgram? = null
    private val quad = RectDrawer()
    private var macros: Set<String> = emptySet()

    fun setMacros(macros: List<String>) {
        this.macros = macros.toSet()
        shader?.rebuild(this.macros)
    }

    fun load(renderer: MpPixiRenderer, path: String) {
        loadTask?.dispose()
        loadTask = renderer.textureManager.loadTextureFrom(renderer, path, 1)
    }

    fun isLoaded(): Boolean = loadTask?.isSuccess == true

    fun init(renderer: MpPixiRenderer, fbo: FrameBuffer) {
        this.fbo = fbo
        fbo.setupAttachment(0, 4, 0, 1)
        fbo.allocate()
        shader = renderer.getShaderFactory().acquire(renderer, SHADER_PATH, macros)
    }

    fun texture(): PixiTexture = checkNotNull(checkNotNull(fbo).getTexture(0))

    /** params: x wave height, y wave frequency, z long-wave height (0 draws flat), w long-wave frequency. */
    fun render(params: FloatArray, phase: Float, scrollOffset: Vector4) {
        val fbo = fbo ?: return
        val map = loadTask?.takeIf { it.isSuccess }?.container ?: return
        val shader = checkNotNull(shader)
        fbo.bind(true)
        shader.bind()
        shader.setVec4Uniform("params", params, 1)
        shader.setVec4Uniform("offset", scrollOffset.data(), 1)
        shader.setFloat("phase", phase)
        map.bind(0)
        // Covers clip space -1..1, so every texel of the wave texture is drawn.
        quad.drawRect(-1f, -1f, 2f, 2f)
        fbo.unbind()
    }

    fun release(isGlInitialized: Boolean) {
        loadTask?.dispose()
        loadTask = null
        if (isGlInitialized) {
            shader?.let { it.getRenderer().getShaderFactory().release(it) }
            shader = null
            quad.flush()
        }
    }

    private companion object {
        const val SHADER_PATH = "landscape/share/water/shaders/geo_waves.glsl"
    }
}
