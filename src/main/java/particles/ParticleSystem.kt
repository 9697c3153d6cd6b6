/*
 * Runs a GPU particle simulation whose per-particle state lives in two equally sized square
 * textures of a framebuffer. Each update swaps the two textures, samples the previous state from
 * attachment 1 and draws a full-screen quad with the INIT shader (until the first render after a
 * reset) or the UPDATE shader. render then draws one instanced quad per state texel with the
 * RENDER shader, reading state from attachment 0 and the sprite texture on unit 1. Expected order:
 * construct on the GL thread, load the UPDATE and RENDER shaders, set the transform, markReady,
 * then call update before render each frame. Shader programs are shared through the renderer's
 * reference-counted shaderFactory.
 */
package particles

import app.bridge.BuildFlags
import gl.FrameBuffer
import log.Log2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObjectBase
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureManager
import settings.AppSettings

class ParticleSystem (private val renderer: MpPixiRenderer) {
    /**
     * Indexed by ShaderStage.index and sized by NUM (3 slots); a slot stays null until loadShader
     * fills it.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(ShaderStage.NUM.index)

    /**
     * Only initialized when isSupported() holds at construction, so every method touching it
     * checks isSupported() first.
     */
    private lateinit var framebuffer: FrameBuffer
    /**
     * Side of the square state textures; 128 gives 16384 texels, one particle each before density
     * is applied.
     */
    private var textureSize = 128

    private var texture: DisplayObjectBase? = null

    private var quad = RectDrawer()

    /**
     * Stored in radians: x is the angle and y is half the spread, as setDirection writes them; the
     * default y of π/2 equals a 180-degree spread.
     */
    private var direction = Vector2(0f, 1.5707964f)

    /**
     * Eight floats: indices 0-3 are sent as ct_mul and indices 4-7 as ct_add in render.
     */
    private var colorTransform: FloatArray = ColorTransform.create()
    private var alpha = 1f
    /**
     * Infinity means the countdown in update never runs, so params1.x stays 1.
     */
    private var lifetime = Float.POSITIVE_INFINITY

    private var startScale = 1f

    private var fadeRate = 1f

    private var intensity = 1f

    private lateinit var transform: FloatArray
    private var endScale = 1f

    /**
     * Set only by markReady; both update and render do nothing until then.
     */
    private var ready = false
    /**
     * False means the next update seeds state with the INIT shader; render sets it to true.
     */
    private var rendered = false
    /**
     * Divisor for the particle count; 4 with a 128 texture draws 4096 of the 16384 texels.
     */
    private var density = 1

    private var vertexArray = 0
    private var vertexBuffer = 0

    private var activeTextureUnit = 0

    init {
        if (isSupported()) {
            GL.checkError("Particles.init")
            renderer.checkGlThread("Particles.init")
            framebuffer = FrameBuffer(renderer, textureSize, textureSize)
            // Both attachments get identical parameters so swapTextures can exchange them freely.
            framebuffer.setupAttachment(0, 4, 1, 1)
            framebuffer.setupAttachment(1, 4, 1, 1)
            framebuffer.allocate()
            framebuffer.attachTextures()

            if (BuildFlags.debug) framebuffer.validate("Particles.init")

            framebuffer.unbind()

            // initialize VAO
            val vertices = floatArrayOf(
                // positions, uvs
                -0.5f, -0.5f, 0f, 0f,
                -0.5f,  0.5f, 0f, 1f,
                 0.5f, -0.5f, 1f, 0f,
                 0.5f,  0.5f, 1f, 1f,
            )

            // create VBO
            val buffers1 = intArrayOf(0)
            GL.genBuffers(1, buffers1)
            vertexBuffer = buffers1[0]
            GL.bindBuffer(GL.arrayBuffer(), vertexBuffer)
            // 64 bytes is the 16 floats above at 4 bytes each.
            GL.bufferData(GL.arrayBuffer(), 64, vertices, GL.staticDraw())
            GL.bindBuffer(GL.arrayBuffer(), 0)

            // create VAO
            val buffers2 = intArrayOf(0)
            GL.genVertexArrays(1, buffers2)
            vertexArray = buffers2[0]
            GL.bindVertexArray(vertexArray)
            GL.bindBuffer(GL.arrayBuffer(), vertexBuffer)
            // 16-byte stride is four floats per vertex; attribute 0 (position) starts at byte 0
            // and attribute 1 (uv) at byte 8. ShaderProgram binds these locations to the names
            // attrib0 and attrib1.
            GL.vertexAttribPointer(0, 2, GL.floatType(), false, 16, 0)
            GL.vertexAttribPointer(1, 2, GL.floatType(), false, 16, 8)
            GL.bindBuffer(GL.arrayBuffer(), 0)
            GL.bindVertexArray(0)

            // Only logs; construction continues either way.
            if (!GL.isVertexArray(vertexArray)) Log2.i("Wrong VAO id")
            if (!GL.isBuffer(vertexBuffer)) Log2.i("Wrong VBO id")
        }
    }

    fun release() {
        // Returns early when unsupported because framebuffer was never initialized in that case.
        if (!isSupported()) return
        // Drops this system's reference to each stage; null slots make release return false
        // without effect.
        for (shader in shaders) {
            renderer.shaderFactory.release(shader)
        }

        texture?.dispose()

        framebuffer.release()
        quad.flush()

        // delete VAO
        val buffers = intArrayOf(vertexArray)
        GL.deleteVertexArrays(1, buffers)

        // delete VBO
        val buffers2 = intArrayOf(vertexBuffer)
        GL.deleteBuffers(1, buffers2)

        vertexArray = 0
        vertexBuffer = 0
    }

    fun getAlpha(): Float {
        return alpha
    }

    fun getColorTransform(): FloatArray {
        return colorTransform
    }

    fun getParticleCount(): Int {
        // Integer division: 128 * 128 / 3 = 5461. A density of 0 throws ArithmeticException.
        return (textureSize * textureSize) / density
    }

    fun isRendered(): Boolean {
        return rendered
    }

    fun getShader(type: ShaderStage): ShaderProgram? {
        return shaders[type.index]
    }

    fun getTransform(): FloatArray {
        return transform
    }

    fun isReady(): Boolean {
        return ready
    }

    fun areShadersReady(): Boolean {
        val initShader = shaders[ShaderStage.INIT.index]
        val updateShader = shaders[ShaderStage.UPDATE.index]
        val renderShader = shaders[ShaderStage.RENDER.index]

        // All three stages must exist and be linked; a failed compile leaves isLinked false and
        // blocks update and render.
        return initShader != null && updateShader != null && renderShader != null &&
                initShader.isLinked() && updateShader.isLinked() && renderShader.isLinked()
    }

    fun isSupported(): Boolean {
        val appSettings = AppSettings
        // && binds tighter than ||, so desktop alone is enough, while Android needs API 18 or
        // higher and a half-float color buffer.
        return appSettings.isDesktop() || appSettings.isAndroid()
                && appSettings.androidApiLevel() >= 18
                && renderer.isColorBufferHalfFloat()
    }

    fun render() {
        if (!isSupported() || !ready || !areShadersReady()) return

        // Cannot be null here because areShadersReady() was just checked.
        val shader = getShader(ShaderStage.RENDER) ?: throw IllegalStateException("Required value was null.")
        // The fourth component is 0 here, while update sends fadeRate in the same slot.
        val size = Vector4(textureSize.toFloat(), startScale, endScale, 0.0f)

        shader.bind()
        shader.setMatrixUniform("transform", getTransform(), 1)
        // setVec2Uniform uploads with uniform4fv, so all four components reach the shader.
        shader.setVec2Uniform("size", size.toArray(), 1)
        // alpha scales only the alpha multiplier: colorTransform[3] = 1 and alpha = 0.5 send 0.5.
        shader.setVec2Uniform("ct_mul",
            floatArrayOf(
            colorTransform[0],
            colorTransform[1],
            colorTransform[2],
            colorTransform[3] * alpha
        ), 1)

        shader.setVec2Uniform("ct_add", floatArrayOf(
            colorTransform[4],
            colorTransform[5],
            colorTransform[6],
            colorTransform[7]
        ), 1)

        // Unit 0 gets the particle state and unit 1 the sprite, matching the tex0 and tex1
        // samplers that ShaderProgram assigns at link time.
        framebuffer.getTexture(0)?.bind(0)
        texture?.container?.bind(1)

        GL.activeTexture(activeTextureUnit)
        GL.bindVertexArray(vertexArray)
        GL.enableVertexAttribArray(0)
        GL.enableVertexAttribArray(1)

        // Four triangle-strip vertices per instance, one instance per particle.
        GL.drawArraysInstanced(GL.triangleStrip(), 0, 4, getParticleCount())

        GL.disableVertexAttribArray(1)
        GL.bindVertexArray(0)
        GL.activeTexture(3)

        // From now on update uses the UPDATE shader rather than reseeding with INIT.
        rendered = true
    }

    fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    fun setColorTransform(colorTransform: FloatArray) {
        this.colorTransform = colorTransform
    }

    fun setFadeRate(fadeRate: Float) {
        this.fadeRate = fadeRate
    }

    fun setEndScale(endScale: Float) {
        this.endScale = endScale
    }

    fun setStartScale(startScale: Float) {
        this.startScale = startScale
    }

    fun loadShader(type: ShaderStage, path: String, macros: Set<String>) {
        if (!isSupported()) return

        // The new program is acquired before the old one is released. Reloading the same path and
        // macros therefore raises the shared count to 2 and lowers it back to 1, instead of
        // destroying the program.
        val prevShader = shaders[type.index]
        shaders[type.index] = renderer.shaderFactory.acquire(renderer, path, macros)
        renderer.shaderFactory.release(prevShader)

        // Loading UPDATE also loads INIT from the same file with the extra INIT macro, and clears
        // rendered so the next update reseeds state.
        if (type == ShaderStage.UPDATE) {
            val initMacros = macros.toMutableSet()
            initMacros.add("INIT")

            loadShader(ShaderStage.INIT, path, initMacros)
            rendered = false
        }
    }

    fun setDensity(density: Int) {
        this.density = density
    }

    fun loadTexture(path: String, index: Int) {
        if (!isSupported()) return

        // Replaces the reference without disposing the previous texture.
        texture = renderer.getGlRunner().loadTexture(path, index)
    }

    fun setSize(s: Int) {
        if (!isSupported()) return

        // Resizing discards the meaning of old state, so the next update reseeds with INIT; the
        // particle count follows the new size.
        rendered = false
        textureSize = s
        framebuffer.resize(textureSize, textureSize)
    }

    fun setTimeLeft(time: Float) {
        lifetime = time
    }

    fun setTransform(matrix: FloatArray) {
        transform = matrix
    }

    fun setIntensity(f: Float) {
        intensity = f
    }

    /**
     * Example: a = 90 gives x ≈ 1.5708 and s = 60 gives y ≈ 0.5236 (half of 60 degrees).
     */
    fun setDirection(a: Float, s: Float) {
        // degrees to radians
        direction.setX(a * 0.017453292f)
        direction.setY(s * 0.017453292f * 0.5f)
    }

    fun markReady() {
        ready = true
    }

    fun update(time: Float, deltaTime: Float) {
        if (!isSupported() || !ready || !areShadersReady()) return

        // Before the first render INIT seeds the particle state; after that UPDATE advances it.
        val shader = getShader(if (rendered) ShaderStage.UPDATE else ShaderStage.INIT) ?: return

        // A finite lifetime counts down each frame; once it reaches 0 or less, params1.x switches
        // from 1 to 0.
        if (lifetime != Float.POSITIVE_INFINITY) {
            lifetime -= deltaTime
        }

        val size = Vector4(textureSize.toFloat(), startScale, endScale, fadeRate)
        val params = Vector4(
            if (lifetime > 0.0f) 1.0f else 0.0f,
            direction.getX(),
            direction.getY(),
            intensity
        )

        val timeEx = Vector4(time, deltaTime, 0f, 0f)

        // Swapping first moves the most recently written state to index 1, which is sampled as
        // input below, while render reads index 0.
        framebuffer.swapTextures(0, 1)
        framebuffer.bind(true)
        shader.bind()
        shader.setVec2Uniform("size", size.toArray(), 1)
        shader.setVec2Uniform("params1", params.toArray(), 1)

        // time_ex is sent only to the UPDATE shader; INIT receives size and params1 alone.
        if (rendered) {
            shader.setVec2Uniform("time_ex", timeEx.toArray(), 1)
        }

        framebuffer.getTexture(1)?.bind(0)

        GL.activeTexture(3)

        // The rectangle from -1 to 1 on both axes covers the whole viewport, so the shader runs
        // once per state texel.
        quad.drawRect(-1f, -1f, 2f, 2f)
        framebuffer.unbind()
    }

    enum class ShaderStage (val index: Int) {
        INIT(0),
        UPDATE(1),
        RENDER(2),
        /**
         * NUM is not a stage; its index sizes the shaders array.
         */
        NUM(3)
    }
}
