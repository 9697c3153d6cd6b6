/*
 * Draws many small animated wave sprites scattered over a perspective water plane, using one
 * indexed GL draw. Geometry setters drop the GL buffers and schedule a deferred rebuild, and the
 * validator then re-randomizes all quads through totalUpdateWaves. An amplitude-only change just
 * resizes the existing quads. doInit acquires the shader and triggers the first rebuild. doRender
 * draws only once buffers and texture exist, passing time, frame and color uniforms.
 */
package yo.lib.gl.effects.water.animated

import shading.ShaderFlags

import android.opengl.GLES20

import app.bridge.BuildFlags
import app.bridge.Callback2 as Callback
import core.Clock
import log.Log2

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.thread.Validator as ActionRunner

import particles.GL
import particles.ShaderProgram

import math.FloatRounding

class WaveSheet(private val texture: PixiTexture) : GlDisplayObject() {
    var eyeY = 80f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var waveIdentityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    @JvmField
    var periodMs: Long = 1000
    var frontZ = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var backZ = 100f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    private var frontScreenWidth = 100f
    var focalLength = 50f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var amplitude = 1f
        set(amplitude) {
            if (field == amplitude) return
            // Changes under 0.1 from the current scale are ignored, so 1.0 to 1.05 is dropped
            // while 1.0 to 1.2 resizes the quads without moving them.
            if (Math.abs(amplitudeScale - amplitude) < 0.1f) return
            field = amplitude
            amplitudeScale = amplitude
            isVertexCoordinatesInvalid = true
            validateAction.invalidate()
        }
    var density = 0.001f
        set(value) {
            if (field == value) return
            if (Math.abs(field - value) < 0.00001) return
            field = value
            invalidateAll()
        }
    @JvmField
    var play = false
    var ctVector: FloatArray = ColorTransform.create()
    private var isAllInvalid = false
    private var isVertexCoordinatesInvalid = false
    private var isInitialized = false
    var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // Disabling frees the vertex array and both buffers, so nothing is drawn. Re-enabling
            // schedules a full rebuild.
            if (!value) {
                if (vertexBuffer != null) {
                    vertexBuffer = null
                }
                if (indexBuffer != null) {
                    indexBuffer = null
                }
                vertices = null
                return
            }
            invalidateAll()
        }
    private var frontWidth = 100f
    private var backWidth = 0f
    private var textureWidth = 0f
    private var textureHeight = 0f
    private var vertices: FloatArray? = null
    private var indexBuffer: ShortBuffer? = null
    private var vertexBuffer: FloatBuffer? = null
    private var amplitudeScale = 1f
    @JvmField
    var waveShiftXDiameter = 120f
    private val validate = Callback {
        // While disabled or hidden it returns before clearing the flags, so the pending work stays
        // marked.
        if (!isEnabled || !isVisible) return@Callback
        if (isAllInvalid) {
            totalUpdateWaves()
        } else if (isVertexCoordinatesInvalid) {
            updateVertexCoordinates()
        }
        isAllInvalid = false
        isVertexCoordinatesInvalid = false
    }
    private var prevTime: Long = 0
    private val validateAction = ActionRunner(validate, "WaveSheet")
    private val colorVector = floatArrayOf(1f, 1f, 1f, 1f)

    init {
        val time = Clock.currentTime()
        // Seeds prevTime so a sheet that never plays renders a fixed time.
        prevTime = (time / BuildFlags.timeScale).toLong()
    }

    private fun createProgramAndUpload() {
        val renderer = renderer
        shader = renderer.shaderFactory.acquire(renderer, "shaders/wave_sheet.glsl", ShaderFlags.defaultFlags())
    }

    private fun invalidateAll() {
        // With the buffers null, doRender skips drawing until the rebuild recreates them.
        isAllInvalid = true
        vertexBuffer = null
        indexBuffer = null
        validateAction.invalidate()
    }

    private fun totalUpdateWaves() {
        // Widens the screen width to world widths by similar triangles: focalLength 50, frontZ 0,
        // backZ 100 and frontScreenWidth 100 give frontWidth 100 and backWidth 300.
        frontWidth = frontScreenWidth * (focalLength + frontZ) / focalLength
        backWidth = frontScreenWidth * (focalLength + backZ) / focalLength
        val dz = backZ - frontZ
        val halfWidthDelta = (backWidth - frontWidth) / 2
        val k = halfWidthDelta / dz
        // In that example there are (300 - 100) * 100 * 0.001 = 20 quads. With zero quads the
        // buffers stay null and nothing is drawn.
        val n = FloatRounding.round((backWidth - frontWidth) * (backZ - frontZ) * density)
        if (n == 0) {
            Log2.i("WaveSheet, n=0")
            return
        }
        val uNorm = FRAME_WIDTH / texture.width
        val vNorm = FRAME_HEIGHT / texture.height
        textureWidth = FRAME_WIDTH
        textureHeight = FRAME_HEIGHT
        // This offset makes a quad at depth frontZ land at y = 0.
        val baseEyeShift = eyeY * (1 - focalLength / (focalLength + frontZ))
        val vertices = FloatArray(n * QUAD_VERTEX_COUNT * VERTEX_LENGTH)
        var rx: Float
        var rz: Float
        var dx: Float
        var dob: Float
        var x: Float
        var y: Float
        var scale: Float
        var width: Float
        var height: Float
        for (i in 0 until n) {
            rx = (Math.random() * (frontWidth + backWidth) / 2).toFloat()
            rz = (Math.random() * dz).toFloat()
            // The slanted line rx = halfWidthDelta - rz * k picks the mapping. Below it, x is
            // offset by half the front width and depth is counted from the back. Otherwise x is
            // offset by minus half the back width and depth is counted from the front.
            if (rx < halfWidthDelta - rz * k) {
                dx = rx + frontWidth / 2
                dob = backZ - rz
            } else {
                dx = rx - backWidth / 2
                dob = frontZ + rz
            }
            // This scale is 1 at depth 0 and 1/3 at depth 100 with focalLength 50, and it shrinks
            // both position and size.
            scale = focalLength / (focalLength + dob)

            x = scale * dx - waveShiftXDiameter / 2f
            y = -eyeY * (1 - scale) + baseEyeShift
            val ampScale = amplitudeScale * waveIdentityScale * scale
            width = textureWidth * ampScale
            height = textureHeight * ampScale
            // The random phase lies in [0, 1000 * periodMs) and is shared by the quad's four
            // vertices.
            val rand = (1000 * (Math.random() * periodMs)).toFloat()

            // Each quad has 24 floats, four vertices of six: x, y, u, v, phase and a sixth slot.
            // Offset 5 holds the scale that updateVertexCoordinates reads back. The texture
            // coordinates span one frame.
            vertices[i * 24] = x
            vertices[i * 24 + 1] = y
            vertices[i * 24 + 2] = 0f
            vertices[i * 24 + 3] = 0f
            vertices[i * 24 + 4] = rand
            vertices[i * 24 + 5] = scale
            vertices[i * 24 + 6] = width + x
            vertices[i * 24 + 7] = y
            vertices[i * 24 + 8] = uNorm
            vertices[i * 24 + 9] = 0f
            vertices[i * 24 + 10] = rand
            vertices[i * 24 + 12] = x
            vertices[i * 24 + 13] = height + y
            vertices[i * 24 + 14] = 0f
            vertices[i * 24 + 15] = vNorm
            vertices[i * 24 + 16] = rand
            vertices[i * 24 + 18] = width + x
            vertices[i * 24 + 19] = height + y
            vertices[i * 24 + 20] = uNorm
            vertices[i * 24 + 21] = vNorm
            vertices[i * 24 + 22] = rand
        }
        this.vertices = vertices
        uploadVertices()
        var quadVertexIndex = 0
        var indexPos = 0
        val indices = ShortArray(n * INDEX_COUNT_PER_QUAD)
        for (i in 0 until n) {
            // Two triangles per quad, (0,1,2) and (1,3,2). Indices are unsigned 16-bit in the
            // draw, so at most 16384 quads are addressable.
            indices[indexPos] = quadVertexIndex.toShort()
            indices[indexPos + 1] = (quadVertexIndex + 1).toShort()
            indices[indexPos + 2] = (quadVertexIndex + 2).toShort()
            indices[indexPos + 3] = (quadVertexIndex + 1).toShort()
            indices[indexPos + 4] = (quadVertexIndex + 3).toShort()
            indices[indexPos + 5] = (quadVertexIndex + 2).toShort()
            indexPos += INDEX_COUNT_PER_QUAD
            quadVertexIndex += QUAD_VERTEX_COUNT
        }
        // A direct native-order buffer, rewound to 0, is what the GL client-side index pointer
        // reads.
        val ibb = ByteBuffer.allocateDirect(n * INDEX_COUNT_PER_QUAD * Short.SIZE_BYTES).order(ByteOrder.nativeOrder())
        indexBuffer = ibb.asShortBuffer()
        indexBuffer!!.put(indices)
        indexBuffer!!.position(0)
    }

    private fun updateVertexCoordinates() {
        val v = vertices
        if (v == null) {
            Log2.i("WaveSheet.updateVertexCoordinates(), myVertices missing")
            return
        }
        val n = (v.size.toFloat() / 24).toInt()
        for (i in 0 until n) {
            // Only the far corners are recomputed, so the waves keep their placement and phase.
            val x = 0 + v[24 * i]
            val y = v[1 + 24 * i]
            val sc = v[5 + 24 * i]
            val ampScale = amplitudeScale * waveIdentityScale * sc
            val width = textureWidth * ampScale
            val height = textureHeight * ampScale
            v[6 + 24 * i] = x + width
            v[13 + 24 * i] = y + height
            v[18 + 24 * i] = x + width
            v[19 + 24 * i] = y + height
        }

        if (v.size / 6 == 0) return
        uploadVertices()
    }

    private fun uploadVertices() {
        // A fresh direct buffer is allocated on every upload, and it throws if vertices are unset.
        val vertices = checkNotNull(vertices)
        val vbb = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
        vertexBuffer = vbb.asFloatBuffer()
        vertexBuffer!!.put(vertices)
        vertexBuffer!!.position(0)
    }

    fun ctVectorUpdated() {
        // The render color sums ctVector entries 0-2 with entries 4-6, and alpha stays 1.
        colorVector[0] = ctVector[0] + ctVector[4]
        colorVector[1] = ctVector[1] + ctVector[5]
        colorVector[2] = ctVector[2] + ctVector[6]
    }

    fun setFrontScreenWidth(frontScreenWidth: Float) {
        if (this.frontScreenWidth == frontScreenWidth) return
        this.frontScreenWidth = frontScreenWidth
        invalidateAll()
    }

    override fun doDispose() {
        this.play = false
        // Disabling drops the buffers, and cancelling the validator discards any queued rebuild
        // before disposal.
        this.isEnabled = false
        vertices = null
        validateAction.cancel()
        validateAction.dispose()
        super.doDispose()
    }

    override fun doInit() {
        isInitialized = true
        createProgramAndUpload()
        invalidateAll()
    }

    override fun doRender(transform: FloatArray) {
        val vb: FloatBuffer = vertexBuffer ?: return
        val ib = indexBuffer ?: return
        val shader: ShaderProgram = checkNotNull(shader)
        if (!texture.hasGlTexture()) return
        texture.bind(0)
        if (!isInitialized) {
            Log2.i("WaveSheet is not initialized, this.hashCode=" + hashCode())
            return
        }
        shader.bind()

        // Set model-view matrix
        shader.setMatrixUniform("uMVMatrix", transform, 1)

        GL.enable(GLES20.GL_BLEND)
        // The source is added unscaled, and the destination is scaled by one minus source alpha.
        GL.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val stride = VERTEX_LENGTH * Float.SIZE_BYTES
        GL.enableVertexAttribArray(0)
        GL.enableVertexAttribArray(1)
        GL.enableVertexAttribArray(2)
        // Attribute 0 is position, 1 is texture coordinates and 2 is phase, at float offsets 0, 2
        // and 4 with a six-float stride.
        GLES20.glVertexAttribPointer(0, 2, GL.floatType(), false, stride, vb.position(0))
        GLES20.glVertexAttribPointer(1, 2, GL.floatType(), false, stride, vb.position(2))
        GLES20.glVertexAttribPointer(2, 1, GL.floatType(), false, stride, vb.position(4))

        var time = (Clock.currentTime() / BuildFlags.timeScale).toLong()
        // When paused, the last time is reused, freezing the frame. Wrapping to 3,600,000 keeps
        // the value exact as a float.
        if (!play) {
            time = prevTime
        }
        prevTime = time
        time %= 3_600_000
        // For example, a 1600-pixel-wide texture gives 40 / 1600 = 0.025.
        val uFrameWidth = FRAME_WIDTH / texture.width

        shader.setFloat("uTime", time.toFloat())
        shader.setFloat("uFrameWidth", uFrameWidth)
        shader.setFloat("uFrameCount", FRAME_COUNT.toFloat())
        shader.setFloat("uPeriodMs", periodMs.toFloat())
        shader.setFloat("uWaveShiftXDiameter", waveShiftXDiameter)
        shader.setVec4Uniform("uColor", floatArrayOf(colorVector[0], colorVector[1], colorVector[2], colorVector[3]), 1)

        // Draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ib.capacity(), GLES20.GL_UNSIGNED_SHORT, ib)

        // Cleanup
        GL.disableVertexAttribArray(0)
        GL.disableVertexAttribArray(1)
        GL.disableVertexAttribArray(2)
    }

    override fun setVisible(value: Boolean) {
            if (isVisible == value) return
            super.setVisible(value)
            if (value) {
                // Becoming visible rebuilds fully, re-randomizing the waves.
                invalidateAll()
            }
        }

    companion object {
        private const val QUAD_VERTEX_COUNT = 4
        private const val VERTEX_LENGTH = 6
        private const val INDEX_COUNT_PER_QUAD = 6
        /**
         * Size in pixels of one animation frame in the texture.
         */
        private const val FRAME_WIDTH = 40f
        private const val FRAME_HEIGHT = 8f
        private const val FRAME_COUNT = 40
    }
}
