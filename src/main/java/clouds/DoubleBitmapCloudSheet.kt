/*
 * Draws one texture across the view as four horizontal strips, sampling it through two
 * independently scrolling layers and blending with premultiplied alpha. The CloudSheet setters
 * store the view size, the per-layer speed pairs and the background and tint colours. A size
 * change or an enable change calls invalidate, and doValidate then refills the vertex and index
 * arrays through buildMesh while the sheet is enabled and visible. doRender draws only after
 * buildMesh has set buffersReady and the texture has a GL texture. doInit must acquire the shader
 * before the first draw, because doRender reads it with checkNotNull.
 */
package clouds

import app.bridge.BuildFlags
import core.Clock
import gradient.GradientUtils
import particles.GL
import particles.TriangleMesh
import rs.lib.mp.color.ColorAlpha as ArgbColor
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiTexture
import shading.ShaderFlags
import kotlin.math.floor

class DoubleBitmapCloudSheet(private val texture: PixiTexture) : CloudSheet() {

    companion object

    /**
     * Stays false until the first buildMesh, so doRender returns before reading the lateinit
     * buffers, which would throw if read uninitialised.
     */
    private var buffersReady = false
    private lateinit var vertexBuffer: FloatArray
    private lateinit var indexBuffer: ShortArray

    /**
     * Scaled time of the last rendered frame; while isPlay is false it is reused, so neither layer
     * advances.
     */
    private var lastTime: Long = 0

    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * 4 strips × 4 vertices × 11 floats (3 position, 2 + 2 uv, 4 colour) = 176 floats.
     */
    private val vertices = FloatArray(4 * 4 * 11)
    /**
     * 4 strips × 2 triangles × 3 indices = 24 indices.
     */
    private val indices = ShortArray(4 * 2 * 3)

    /**
     * RGBA values written by setStopAlpha and setGradientAlpha; doRender sends background
     * unchanged and sends tint minus background as uData.
     */
    private val background = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)
    private val layerTint = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)
    private val mesh = TriangleMesh()
    /**
     * Scales only the alpha component of uData.
     */
    private var opacity = 1f

    private var enabled: Boolean = true

    /**
     * A repeated value does nothing; a new value invalidates so doValidate runs again, and while
     * disabled it skips buildMesh without clearing buffers that are already built.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        invalidate()
    }

    private val color = ArgbColor()
    /**
     * Index 0 feeds uLayer0 and index 1 feeds uLayer1; each scroller needs both the texture size
     * and the view size.
     */
    private val layers = arrayOf(CloudScroller(), CloudScroller())

    init {
        // vertex layout: position (3), first uv (2), second uv (2), color (4)
        mesh.attributeSizes.add(3)
        mesh.attributeSizes.add(2)
        mesh.attributeSizes.add(2)
        mesh.attributeSizes.add(4)
        val w = texture.width
        val h = texture.height
        layers[0].setTextureSize(w, h)
        layers[1].setTextureSize(w, h)
        // Initial speed pairs, which later setStopRange calls overwrite.
        setStopRange(0, 7.5f, 0.8870979f)
        setStopRange(1, -45f, -1.7741958f)
    }

    /**
     * Writes premultiplied RGBA in 0..1. For example, 0xFF8000 at alpha 0.5 gives 0.5, about
     * 0.251, 0, 0.5. A null colour writes opaque black.
     */
    private fun putColor(color: ArgbColor?, target: FloatArray, offset: Int) {
        if (color == null) {
            target[offset] = 0f
            target[offset + 1] = 0f
            target[offset + 2] = 0f
            target[offset + 3] = 1f
            return
        }
        val argb = color.color
        val alpha = color.alpha
        target[offset] = ((argb shr 16) and 0xff) * alpha / 255f
        target[offset + 1] = ((argb shr 8) and 0xff) * alpha / 255f
        target[offset + 2] = ((argb) and 0xff) * alpha / 255f
        target[offset + 3] = alpha
    }

    /**
     * Strip i covers y from floor(i·h/4) to floor((i+1)·h/4) and x from 0 to w at z 1; with h =
     * 1000, strip 0 covers y 0..250. Strip tops take the gradient colour at floor(255·i/4) (0, 63,
     * 127, 191) and strip bottoms the next one (63, 127, 191, 255), because the colour computed
     * for a bottom is carried into the next strip's top.
     */
    private fun buildMesh() {
        val w = viewWidth.toFloat()
        val h = viewHeight.toFloat()
        val stripCount = 4
        val textureStepLeft = h / stripCount
        val stepHorizontalU = w / texture.width
        val stepHorizontalV = h / texture.height / stripCount

        var offsetU = 0f
        val stepVerticalU = h / texture.width / stripCount
        val stepVerticalV = w / texture.height
        var offsetV = 0f
        val offsetLeft = 0f
        var index = 0f
        val left0 = MutablePoint(0f, 0f)
        val left1 = MutablePoint(0f, 0f)
        val right0 = MutablePoint(0f, 0f)
        val right1 = MutablePoint(0f, 0f)
        GradientUtils.computeColor(getGradient(), 0f, color)
        var vi = 0
        for (i in 0 until stripCount) {
            val rightBackStrip = i
            // The second UV set of strip i is written into strip 3−i, so layer 1 samples the
            // strips in reverse order; i = 0 gives offset 3·44 = 132, the last strip.
            val rightOffset = (stripCount - 1 - rightBackStrip) * 11 * 4
            // When the view is portrait, V moves down by h/texture.height/4 per strip and U spans
            // w/texture.width. Otherwise U advances by h/texture.width/4 per strip and V spans
            // 0..w/texture.height.
            if (w < h) {
                left0.x = offsetU
                left0.y = offsetV
                left1.x = offsetU + stepHorizontalU
                left1.y = offsetV
                offsetV += stepHorizontalV
                right0.x = offsetU + stepHorizontalU
                right0.y = offsetV
                right1.x = offsetU
                right1.y = offsetV
            } else {
                left0.x = offsetU
                left0.y = stepVerticalV
                left1.x = offsetU
                left1.y = offsetV
                offsetU += stepVerticalU
                right0.x = offsetU
                right0.y = offsetV
                right1.x = offsetU
                right1.y = stepVerticalV
            }
            // offsetLeft is 0, so left vertices sit at x 0 and right vertices at x w.
            val leftOffsetU = offsetLeft
            val rightOffsetU = offsetLeft + w
            vertices[vi] = leftOffsetU
            // Each strip's vertices run top-left, top-right, bottom-right, bottom-left, which
            // matches the triangle split below.
            vertices[vi + 1] = floor(index)
            vertices[vi + 2] = 1f
            vertices[vi + 3] = left0.x
            vertices[vi + 4] = left0.y
            vertices[rightOffset + 5] = right0.x // the second uv set goes to the mirrored strip
            vertices[rightOffset + 6] = right0.y
            putColor(color, vertices, vi + 7)
            vertices[vi + 11] = rightOffsetU
            vertices[vi + 12] = floor(index)
            vertices[vi + 13] = 1f
            vertices[vi + 14] = left1.x
            vertices[vi + 15] = left1.y
            vertices[rightOffset + 16] = right1.x
            vertices[rightOffset + 17] = right1.y
            putColor(color, vertices, vi + 18)
            // Moves y down by h/4 per strip; floor keeps the edges on whole pixels.
            index += textureStepLeft

            val nextColorPosition = 255f * (i + 1) / stripCount
            GradientUtils.computeColor(getGradient(), floor(nextColorPosition), color)
            vertices[vi + 22] = rightOffsetU
            vertices[vi + 23] = floor(index)
            vertices[vi + 24] = 1f
            vertices[vi + 25] = right0.x
            vertices[vi + 26] = right0.y
            vertices[rightOffset + 27] = left0.x
            vertices[rightOffset + 28] = left0.y
            putColor(color, vertices, vi + 29)
            vertices[vi + 33] = leftOffsetU
            vertices[vi + 34] = floor(index)
            vertices[vi + 35] = 1f
            vertices[vi + 36] = right1.x
            vertices[vi + 37] = right1.y
            vertices[rightOffset + 38] = left1.x
            vertices[rightOffset + 39] = left1.y
            putColor(color, vertices, vi + 40)
            vi += 11 * 4
        }
        // For base = 4i the triangles are (b, b+1, b+2) and (b+2, b+3, b); the largest index is
        // 15, so Short is enough.
        var ii = 0
        var base = 0
        for (i in 0 until stripCount) {
            indices[ii] = base.toShort()
            indices[ii + 1] = (base + 1).toShort()
            indices[ii + 2] = (base + 2).toShort()
            indices[ii + 3] = (base + 2).toShort()
            indices[ii + 4] = (base + 3).toShort()
            indices[ii + 5] = base.toShort()
            ii += 6
            base += 4
        }
        // The buffers point at the same arrays, so colour writes from updateColors reach the next
        // draw without a rebuild.
        indexBuffer = indices
        vertexBuffer = vertices
        buffersReady = true
    }

    /**
     * Rewrites only the colour slots (offsets 7, 18, 29, 40 of each 44-float strip) at the same
     * gradient positions as buildMesh, leaving positions and UVs untouched.
     */
    private fun updateColors() {
        GradientUtils.computeColor(getGradient(), 0f, color)
        var vi = 0
        for (i in 0 until 4) {
            putColor(color, vertices, vi + 7)
            putColor(color, vertices, vi + 18)
            val nextColorPosition = 255f * (i + 1) / 4
            GradientUtils.computeColor(getGradient(), floor(nextColorPosition), color)
            putColor(color, vertices, vi + 29)
            putColor(color, vertices, vi + 40)
            vi += 11 * 4
        }
    }

    /**
     * Mesh resources are released only when GL was initialised; the sheet is disabled before the
     * parent dispose runs.
     */
    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        setEnabled(false)
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/double_bitmap_cloud_sheet.glsl", ShaderFlags.defaultFlags() + "COVER")
        invalidate()
    }

    override fun doRender(viewMatrix: FloatArray) {
        if (!buffersReady) return
        if (!texture.hasGlTexture()) return
        texture.bind(0)
        // Clock time divided by BuildFlags.timeDivisor and truncated; while paused, the previous
        // frame's value is kept.
        val time = (Clock.now().toDouble() / BuildFlags.timeDivisor).toLong()
        val now = if (isPlay) time else lastTime
        lastTime = now
        layers[0].advanceOffset(now)
        layers[1].advanceOffset(now)

        val shader = checkNotNull(shader)
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", viewMatrix, 1)
        var o = layers[0].getUvOffset()
        // Passes the first four values of each layer's UV offset.
        shader.setVec2Uniform("uLayer0", floatArrayOf(o[0], o[1], o[2], o[3]), 1)
        o = layers[1].getUvOffset()
        shader.setVec2Uniform("uLayer1", floatArrayOf(o[0], o[1], o[2], o[3]), 1)
        shader.setVec2Uniform(
            "uData", floatArrayOf(
                layerTint[0] - background[0],
                layerTint[1] - background[1],
                layerTint[2] - background[2],
                (layerTint[3] - background[3]) * opacity
            ), 1
        )
        shader.setVec2Uniform("uBackground", background, 1)
        GL.enable(GL.BLEND)
        // One / one-minus-source-alpha blending matches the premultiplied colours written by
        // putColor.
        GL.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA)
        mesh.draw(vertexBuffer, indexBuffer, GL.TRIANGLES)
    }

    override fun doValidate() {
        if (enabled && isVisible) {
            buildMesh()
            if (!isUsingDefaultGradient()) {
                setDefaultGradient(true)
                updateColors()
            }
        }
    }

    /**
     * Stores the colour into background; no invalidate is needed because doRender reads it every
     * frame.
     */
    override fun setStopAlpha(index: Int, alpha: Float) {
        ColorTransform.fromColor(background, index, alpha)
    }

    /**
     * The tint's alpha is fixed at 1f, and value is kept separately as opacity, which scales the
     * uData alpha.
     */
    override fun setGradientAlpha(index: Int, value: Float) {
        ColorTransform.fromColor(layerTint, index, 1f)
        opacity = value
    }

    override fun setStopRange(index: Int, a: Float, b: Float) {
        layers[index].setSpeed(a, b)
    }

    /**
     * An unchanged size returns early, so repeated calls with the same size never trigger a mesh
     * rebuild.
     */
    override fun setStopSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) {
            return
        }
        viewWidth = width
        viewHeight = height
        layers[0].setViewportSize(width, height)
        layers[1].setViewportSize(width, height)
        invalidate()
    }
}
