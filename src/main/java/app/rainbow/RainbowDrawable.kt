/*
 * Builds an arc-shaped band mesh from the shape's radius, width and angle range, and draws it with
 * a rainbow shader in two blended passes. doInit acquires the shader and calls redraw, which fills
 * vertices and the direct buffer that doRender reads. doRender draws nothing until both the buffer
 * and the texture's GL texture exist. Changing the arc parameters has no effect on the drawn mesh
 * until redraw runs again.
 */
package app.rainbow

import shading.ShaderFlags
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import app.landscape.rainbow.RainbowShape as ArcMesh
import rs.lib.mp.pixi.PixiTexture

class RainbowDrawable(texture: PixiTexture) : ArcMesh(texture) {

    companion object {
        // Angular size of one segment: 5 degrees in radians
        private const val detailRad = 0.08726647f
    }

    /**
     * Null until redraw runs; holds 4 floats per vertex in native byte order for GL.
     */
    private var buffer: FloatBuffer? = null
    private lateinit var vertices: FloatArray

    /**
     * Only acquires the shader; vertex data is passed from client memory on each draw, not
     * uploaded here.
     */
    private fun createProgramAndUpload() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/rainbow.glsl", ShaderFlags.defaultFlags())
    }

    override fun doInit() {
        createProgramAndUpload()
        redraw()
    }

    override fun doRender(transform: FloatArray) {
        // Skips the frame while the texture has no GL object yet.
        if (!texture.hasGlTexture()) return
        texture.bind(0)
        val buffer = this.buffer ?: return

        val shader = this.shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glEnableVertexAttribArray(0)
        // Attribute 0 reads x, y, edge and fade for each vertex: 4 floats with a 16-byte stride,
        // starting at the front of the buffer.
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 4 * 4, buffer.position(0))

        // Multiplicative pass, then additive pass over the same triangles
        shader.setVec4Uniform("uColor", floatArrayOf(1f, 1f, 1f, alpha * 0.4f), 1)
        // DST_COLOR with ZERO yields source times destination, darkening the scene under the band.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO)
        // The vertex count is the float count divided by 4, which gives 6 vertices per segment.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 4)

        shader.setVec4Uniform("uColor", floatArrayOf(0f, 0f, 0f, alpha * 0.5f), 1)
        // ONE with ONE adds the shader output on top of what the first pass left.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 4)

        GLES20.glDisableVertexAttribArray(0)
    }

    override fun redraw() {
        // Inner and outer radii; a width of 20 at radius 100 gives 90 and 110.
        val minD = radius - width * 0.5f
        val maxD = radius + width * 0.5f
        // Segments cover the span in detailRad steps, rounded up: a 0.5 rad span gives 5.73, so 6
        // segments, and the min below narrows the last one to about 0.064 rad.
        val segCount = Math.ceil(((endAngle - startAngle) / detailRad).toDouble()).toFloat()
        // Two triangles per segment, each vertex: x, y, inner (0) / outer (1) edge, fade
        vertices = FloatArray(segCount.toInt() * 6 * 4)
        var startA = startAngle
        var offset = 0
        var i = 0
        while (i < segCount) {
            val endA = min(startA + detailRad, endAngle)
            val startCos = cos(startA)
            val startSin = sin(startA)
            val endCos = cos(endA)
            val endSin = sin(endA)
            // Fade is 0 at either end of the arc and rises linearly to 1 within angularSpread of
            // that end; with angularSpread 0.2, a point 0.1 rad from the start gets 0.5. A spread
            // of 0 turns fading off.
            val v1 = if (angularSpread == 0f) 1f else min(if (startA - startAngle <= angularSpread) (startA - startAngle) / angularSpread else 1f, if (endAngle - startA <= angularSpread) (endAngle - startA) / angularSpread else 1f)
            val v2 = if (angularSpread == 0f) 1f else min(if (endA - startAngle <= angularSpread) (endA - startAngle) / angularSpread else 1f, if (endAngle - endA <= angularSpread) (endAngle - endA) / angularSpread else 1f)
            // Quad corners are 1 inner start, 2 outer start, 3 outer end and 4 inner end; the
            // triangles are 1-2-3 and 1-3-4.
            val x1 = startCos * minD
            val y1 = startSin * minD
            val x2 = startCos * maxD
            val y2 = startSin * maxD
            val x3 = endCos * maxD
            val y3 = endSin * maxD
            val x4 = endCos * minD
            val y4 = endSin * minD
            vertices[offset + 0] = x1
            vertices[offset + 1] = y1
            // The third float marks the inner edge with 0 and the outer edge with 1.
            vertices[offset + 2] = 0f
            vertices[offset + 3] = v1
            vertices[offset + 4] = x2
            vertices[offset + 5] = y2
            vertices[offset + 6] = 1f
            vertices[offset + 7] = v1
            vertices[offset + 8] = x3
            vertices[offset + 9] = y3
            vertices[offset + 10] = 1f
            vertices[offset + 11] = v2
            vertices[offset + 12] = x1
            vertices[offset + 13] = y1
            vertices[offset + 14] = 0f
            vertices[offset + 15] = v1
            vertices[offset + 16] = x3
            vertices[offset + 17] = y3
            vertices[offset + 18] = 1f
            vertices[offset + 19] = v2
            vertices[offset + 20] = x4
            vertices[offset + 21] = y4
            vertices[offset + 22] = 0f
            vertices[offset + 23] = v2
            offset += 24
            startA = endA
            i++
        }
        // offset counts the floats written, so times 4 it gives the byte size; GLES20 client
        // arrays take a direct buffer in native order.
        val buffer = ByteBuffer.allocateDirect(offset * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(vertices)
        buffer.position(0)
        this.buffer = buffer
    }
}
