/*
 * Draws a landscape photo as one textured quad through the photo_sprite shader. A depth texture
 * adds fog-by-depth uniforms, and a parallax texture combined with a non-zero parallax offset
 * switches the shader to its PARALLAX variant. Vertex data is rebuilt lazily: focus, parallax
 * offset, color transform and landscape change events only set a dirty flag, and doRender calls
 * validate before drawing when it is set. The shader is acquired in doInit and acquired again
 * whenever the parallax variant turns on or off. The landscape change listener is attached while
 * on stage and removed when the sprite leaves it.
 */
package landscape.photo

import log.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.color.ColorTransform
import particles.GL
import particles.TriangleMesh
import landscape2.LandscapeContext
import landscape2.WaveScale
import yo.lib.mp.model.landscape.DepthInfo
import kotlin.math.max

class PhotoSprite(
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    private val texture: PixiTexture,
    private val depthTexture: PixiTexture?,
    private val parallaxTexture: PixiTexture?
) : GlDisplayObject() {
    private var focus = 0f
    /**
     * The fog density, never below WaveScale.densityConstant; it is refreshed in validate.
     */
    private var visibilityK = 0f
    private var hasOffset = false
    private val airColor = FloatArray(3)

    private val depthOffset = MutablePoint()
    private val parallaxOffset = MutablePoint()

    /**
     * Four vertices of 8 floats each, matching the mesh attributes of 2 + 2 + 4.
     */
    private val vertices = FloatArray(4 * 8)
    private val indices = ShortArray(6)

    private val mesh = TriangleMesh().apply {
        // position, texture coordinates
        attributeSizes.add(2)
        attributeSizes.add(2)
        // color transform
        attributeSizes.add(4)
    }

    /**
     * Starts true so that the first render builds the vertices.
     */
    private var dirty = true
    private val invalidationListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            invalidate()
        }
    }

    /**
     * The previous shader is released before its replacement is acquired. The defines depend on
     * hasOffset and on whether a depth texture exists, so this must run again when either changes.
     */
    private fun createProgramAndUpload() {
        invalidate()
        val oldShader = shader
        if (oldShader != null) {
            renderer.shaderFactory.release(oldShader, false)
        }
        val defines = HashSet<String>()
        defines.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (hasOffset) {
            defines.add("PARALLAX")
        }
        if (depthTexture != null) {
            defines.add("WITH_DEPTH")
        }
        shader = renderer.shaderFactory.acquire(renderer, "shaders/photo_sprite.glsl", defines)
    }

    private fun invalidate() {
        dirty = true
    }

    /**
     * Vertex order is top-left, top-right, bottom-right, bottom-left. Vertices 1 and 2 take the
     * right edge, and vertices 2 and 3 take the bottom edge.
     */
    private fun validate() {
        dirty = false
        val alpha = worldAlpha
        var k = 0
        // each vertex: x, y, u, v, then the color transform
        for (j in 0..3) {
            val x: Float
            val wx: Float
            if (j != 0 && j != 3) {
                // For example, with width 100 and parallax x 5, the right edge is x 110 with u
                // 1.1, and the left edge is x -5 with u -0.05.
                x = texture.width + parallaxOffset.x * 2
                wx = 1 + parallaxOffset.x * 2 / texture.width
            } else {
                wx = -parallaxOffset.x / texture.width
                x = -parallaxOffset.x
            }
            val y: Float
            val wy: Float
            if (j != 0 && j != 1) {
                y = texture.height + parallaxOffset.y * 2
                wy = 1 + parallaxOffset.y * 2 / texture.height
            } else {
                wy = -parallaxOffset.y / texture.height
                y = -parallaxOffset.y
            }
            vertices[k + 0] = x
            vertices[k + 1] = y
            vertices[k + 2] = wx
            vertices[k + 3] = wy
            val cct = compositeColorTransform
            if (cct != null) {
                vertices[k + 4] = cct[0]
                vertices[k + 5] = cct[1]
                vertices[k + 6] = cct[2]
                // The sprite's world alpha is folded into the fourth color component.
                vertices[k + 7] = cct[3] * alpha
            }
            k += 8
        }
        indices[0] = 0.toShort()
        indices[1] = 1.toShort()
        indices[2] = 2.toShort()
        indices[3] = 0.toShort()
        indices[4] = 2.toShort()
        indices[5] = 3.toShort()
        visibilityK = max(WaveScale.densityConstant, landscapeContext.fog.getDensity())
        val airColor = airColor
        ColorTransform.fillRgb(airColor, landscapeContext.fog.tintColor)
    }

    override fun doInit() {
        createProgramAndUpload()
    }

    /**
     * Texture units: 0 for the photo, 1 for depth, and 2 for parallax only while an offset is
     * active.
     */
    override fun doRender(transform: FloatArray) {
        if (!isVisible) return
        val texture = texture
        if (!texture.hasGlTexture()) {
            Log2.error("PhotoSprite, texture bind error")
            return
        }
        texture.bind(0)
        depthTexture?.bind(1)
        if (hasOffset) {
            val p = parallaxTexture
            checkNotNull(p)
            p.bind(2)
        }
        if (dirty) {
            validate()
        }
        val shader = shader
        checkNotNull(shader)
        shader.bind()
        if (depthTexture != null) {
            val depthInfo = checkNotNull(depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            // The meter values are passed divided by 1000.
            shader.setFloat("nearMeters", depthInfo.nearMeters / 1000)
            shader.setFloat("farMeters", depthInfo.farMeters / 1000)
            shader.setFloat("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setFloat("horizonMeters", horizonMeters / 1000)
            shader.setFloat("visibilityK", visibilityK)
            val airColor = airColor
            shader.setVectorUniform("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }
        if (hasOffset) {
            // Normalized by texture size: depth offset x 10 on a 200-wide texture gives 0.05.
            shader.setVec2Uniform("offset", floatArrayOf(depthOffset.x / texture.width, depthOffset.y / texture.height), 1)
            shader.setFloat("focus", focus)
        }
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        GL.enable(GL.BLEND)
        // ONE with ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending.
        GL.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA)

        mesh.draw(vertices, indices, GL.TRIANGLES, indices.size)
        GL.checkError("after PhotoSprite.doRender()")
    }

    /**
     * Paired with doStageRemoved, so landscape changes invalidate the sprite only while it is on
     * stage.
     */
    override fun doStageAdded() {
        invalidate()
        landscapeContext.changeEvent.add(invalidationListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.changeEvent.remove(invalidationListener)
        super.doStageRemoved()
    }

    fun setFocus(value: Float) {
        require(!value.isNaN()) { "focus must not be NaN" }
        if (focus == value) return
        focus = value
        invalidate()
    }

    fun setDepthOffset(x: Float, y: Float) {
        // No invalidation is needed, because the depth offset is read only in doRender as a
        // uniform.
        if (depthOffset.x == x && depthOffset.y == y) return
        depthOffset.x = x
        depthOffset.y = y
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (super.hitTest(x, y)) return true
        val w = texture.width
        val h = texture.height
        // Falls back to the texture bounds; the inequalities are strict, so points on the edges do
        // not hit.
        if (x > 0 && x < w && y > 0 && y < h) return true
        return false
    }

    fun setParallaxOffset(x: Float, y: Float) {
        if (parallaxOffset.x == x && parallaxOffset.y == y) return
        parallaxOffset.x = x
        parallaxOffset.y = y

        val d = parallaxTexture
        // The offset is active only when a parallax texture exists and the offset is non-zero. A
        // change is handled here only once a shader exists, because doInit reads hasOffset when it
        // creates the first one.
        val v = d != null && (x != 0.0f || y != 0.0f)
        if (hasOffset != v) {
            hasOffset = v
            if (shader != null) {
                createProgramAndUpload()
            }
        }
        invalidate()
    }

    override fun invalidateColorTransform() {
        super.invalidateColorTransform()
        dirty = true
    }

    /**
     * Marks the vertices dirty, then copies the parent's composite transform; without a parent the
     * current one is left as it is.
     */
    override fun updateColorTransform() {
        invalidate()
        val p = parent ?: return
        compositeColorTransform = p.compositeColorTransform
    }

    companion object
}
