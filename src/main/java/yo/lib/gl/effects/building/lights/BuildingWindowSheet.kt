/*
 * Renders all lit windows of a building as one indexed triangle batch. addWindow writes a quad of
 * four vertices, each holding x, y, r, g, b, alpha 1 and the current room number. Windows of one
 * room must be added consecutively, with currentRoomCount raised between rooms. complete() then
 * shuffles room numbers and copies the arrays into native-order direct buffers. doRender passes
 * the room count, highest lit index and offset to the shader, which decides per room whether it
 * shows.
 */
package yo.lib.gl.effects.building.lights

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.GlDisplayObject
import util.ShaderDefaults
import kotlin.math.floor

/**
 * Responsible for rendering buildings lights
 *
 */
class BuildingWindowSheet(val windowCount: Int) : GlDisplayObject() {
    var roomLitCount = 0
    var roomIndexOffset = 0
    /**
     * Capacity is fixed by windowCount. Adding more windows than that overflows the arrays.
     */
    private var vertices = FloatArray(windowCount * 4 * 7)
    // array index coordinates for the square

    private var indices = ShortArray(windowCount * 6)

    private val ctVector = ColorTransform.create();

    // vertices validity flag

    private var isGeometryInvalid = false;

    private var wereBuffersCreated = false

    private lateinit var vertexBuffer: FloatBuffer

    private lateinit var indexBuffer: ShortBuffer

    @JvmField
    var currentRoomCount = 0

    private var windowIndex: Short = 0

    private fun createProgramAndUpload() {
        shader = renderer.shaders().load(renderer, "shaders/building_window_sheet.glsl", ShaderDefaults.create())
    }

    /**
     * Gives each room a distinct random number by drawing without replacement. Each pick is
     * swapped out with the last unpicked entry. The pick is written over the contiguous run of
     * windows tagged with the current room, starting where the previous run ended. This assumes
     * rooms were added in ascending order from 0.
     */
    private fun shuffleRoomIndices() {
        val count = currentRoomCount
        val indices = IntArray(count)
        for (i in 0 until count) {
            indices[i] = i
        }
        var windowCursor = 0
        var room: Int = 0
        while (room < count) {
            var mapIndex = floor(Random2.instance.nextFloat() * (count - room)).toInt()
            var value = indices[mapIndex]
            // replace the picked value with the last one not picked yet
            indices[mapIndex] = indices[count - room - 1]
            val start = windowCursor
            // limit is the last window slot in the allocated arrays, whether filled or not.
            val limit = (vertices.size / (VERTEX_LENGTH * QUAD_VERTEX_COUNT)) - 1
            var window = start
            where@ while (true) {
                // Field 6 of a window's first vertex holds its room number, and all four vertices
                // are rewritten at stride 7.
                val roomOffset = window * (VERTEX_LENGTH * QUAD_VERTEX_COUNT) + 6
                if (vertices[roomOffset].toInt() == room) {
                    window++
                    for (vertex in 0 until 4) {
                        vertices[7 * vertex + roomOffset] = value.toFloat()
                    }
                    // The run ends at the first window tagged with another room, or past the last
                    // slot.
                    if (window <= limit) continue@where
                }
                break@where
            }
            windowCursor = window
            room++
        }
    }

    private fun validateGeometry() {
        // The flag is set only by complete(), so buffers are built once per completion.
        if (!isGeometryInvalid) return
        isGeometryInvalid = false
        val byteOrder = ByteOrder.nativeOrder()
        wereBuffersCreated = true
        // Two bytes per short and four per float, in native order as GLES expects for client-side
        // arrays.
        val buffer = ByteBuffer.allocateDirect(indices.size * 2).order(byteOrder).asShortBuffer()
        buffer.put(indices)
        buffer.position(0)
        indexBuffer = buffer
        val vertexData = ByteBuffer.allocateDirect(vertices.size * 4).order(byteOrder).asFloatBuffer()
        vertexData.put(vertices)
        vertexData.position(0)
        vertexBuffer = vertexData
    }

    fun addWindow(color: Int, x: Float, y: Float, width: Float, height: Float) {
        val type = currentRoomCount.toFloat()
        // The 24-bit RGB channels are scaled to 0..1. For example, 0x336699 gives 0.2, 0.4 and
        // 0.6.
        val rf = (0xff0000 and color shr 16) / 255f
        val gf = (0xff00 and color shr 8) / 255f
        val bf = (0xff and color) / 255f
        // Each window owns 4 * 7 = 28 consecutive floats.
        var q = windowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT
        vertices[q] = x

        vertices[++q] = y
        vertices[++q] = rf
        vertices[++q] = gf
        vertices[++q] = bf
        vertices[++q] = 1f
        vertices[++q] = type

        vertices[++q] = x + width
        vertices[++q] = y
        vertices[++q] = rf
        vertices[++q] = gf
        vertices[++q] = bf
        vertices[++q] = 1f
        vertices[++q] = type

        vertices[++q] = x
        vertices[++q] = y + height
        vertices[++q] = rf
        vertices[++q] = gf
        vertices[++q] = bf
        vertices[++q] = 1f
        vertices[++q] = type

        vertices[++q] = x + width
        vertices[++q] = y + height
        vertices[++q] = rf
        vertices[++q] = gf
        vertices[++q] = bf
        vertices[++q] = 1f
        vertices[++q] = type


        // two triangles
        var index1: Short = (windowIndex * QUAD_VERTEX_COUNT).toShort()
        var index2 = (index1 + 1).toShort()
        var index3 = (index1 + 2).toShort()
        var k = windowIndex * QUAD_INDEX_COUNT
        indices[k++] = index1
        indices[k++] = index2
        indices[k++] = index3
        indices[k++] = index2
        indices[k++] = (index1 + 3).toShort()
        indices[k++] = index3

        windowIndex++
    }

    fun complete() {
        shuffleRoomIndices()
        isGeometryInvalid = true
        validateGeometry()
    }

    override fun doInit() {
        createProgramAndUpload()
        validateGeometry()
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn before complete() has built buffers or while no room is lit.
        if (!wereBuffersCreated || roomLitCount == 0) return

        val program = requireShader()
        program.use()
        program.setUniformMatrix4fv("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        // The stride is 28 bytes, and position() selects the float offset: 0 for xy, 2 for rgba
        // and 6 for the room number.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 7 * 4, vertexBuffer.position(0))
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_FLOAT, false, 7 * 4, vertexBuffer.position(2))
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 7 * 4, vertexBuffer.position(6))
        program.setUniform1i("uRoomCount", currentRoomCount)
        program.setUniform1i("uMaxLitRoomIndex", (roomLitCount - 1));
        program.setUniform1i("uRoomIndexOffset", (roomIndexOffset));
        program.setUniform4fv("uCtMultiply", floatArrayOf(ctVector[0], ctVector[1], ctVector[2], ctVector[3]), 1)
        program.setUniform4fv("uCtAdd", floatArrayOf(ctVector[4], ctVector[5], ctVector[6], ctVector[7]), 1)
        // All index slots are drawn. Unfilled window slots stay 0 and form degenerate triangles
        // that cover nothing.
        val count = indexBuffer.capacity()
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    /**
     * Copies element by element, so v must not be longer than the color transform.
     */
    fun updateAirColorTransform(v: FloatArray) {
        val count = v.size
        for (i in 0 until count) {
            ctVector[i] = v[i]
        }
    }

    companion object {
        private const val QUAD_VERTEX_COUNT = 4
        private const val VERTEX_LENGTH = 7 // 7 floats per vertex
        private const val QUAD_INDEX_COUNT = 6
    }

}
