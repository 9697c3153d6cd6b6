/*
 * Gives the shader, mesh and particle code a GL interface with no driver behind it: every draw,
 * bind, upload, clear and uniform call returns without effect, while most queries answer fixed
 * values. A single counter, shared by buffers, vertex arrays, shaders and programs, hands out
 * object names. Two sets remember which buffer and vertex-array names are live, so the generate,
 * is and delete calls agree with each other. Shader and program status queries report success and
 * the info logs are empty, so compile and link code takes its success branch. All state lives in
 * the companion object, and the methods that touch the counter or the sets are synchronized on it.
 */
package particles

/**
 * The GL calls of the shader, mesh and particle code. Stand-in for the GL driver (Robolectric has
 * none): nothing is drawn; object names are handed out, shaders compile and link, and no call
 * reports an error.
 */
class GL {
    companion object {
        const val TRIANGLES = 0x0004
        const val ONE = 1
        const val ONE_MINUS_SRC_ALPHA = 0x0303
        const val BLEND = 0x0BE2
        const val COLOR_BUFFER_BIT = 0x4000

        /**
         * The texture size limit that the stand-in reports.
         */
        private const val MAX_TEXTURE_SIZE = 4096

        /**
         * Starts at 1 and only grows, so no name handed out is 0, which GL reserves for "no
         * object"; it is shared by all four kinds of object, so a shader and a buffer never get
         * the same name.
         */
        private var nextName = 1
        /**
         * Names from genBuffers not yet passed to deleteBuffers; isBuffer reads it, and
         * vertexArrays does the same for vertex arrays.
         */
        private val buffers = HashSet<Int>()
        private val vertexArrays = HashSet<Int>()

        @JvmStatic fun arrayBuffer(): Int = 0x8892
        @JvmStatic fun staticDraw(): Int = 0x88E4
        @JvmStatic fun floatType(): Int = 0x1406
        @JvmStatic fun triangleStrip(): Int = 0x0005
        @JvmStatic fun vertexShader(): Int = 0x8B31
        @JvmStatic fun fragmentShader(): Int = 0x8B30
        @JvmStatic fun compileStatus(): Int = 0x8B81
        @JvmStatic fun linkStatus(): Int = 0x8B82
        @JvmStatic fun trueValue(): Int = 1
        @JvmStatic fun vendor(): Int = 0x1F00
        @JvmStatic fun renderer(): Int = 0x1F01
        @JvmStatic fun version(): Int = 0x1F02
        @JvmStatic fun extensions(): Int = 0x1F03
        @JvmStatic fun shadingLanguageVersion(): Int = 0x8B8C
        @JvmStatic fun maxTextureSize(): Int = 0x0D33

        /**
         * No driver strings: null for each name.
         */
        @JvmStatic fun getString(name: Int): String? = null

        /**
         * Vendor, renderer and version of the current context, for logs.
         */
        @JvmStatic fun queryContextInfo(): String =
            "vendor=${getString(vendor())}, renderer=${getString(renderer())}, version=${getString(version())}"

        /**
         * Only the texture size limit is answered: for maxTextureSize() out[0] becomes 4096, and
         * for any other name out keeps whatever the caller put there.
         */
        @JvmStatic
        fun getIntegerv(name: Int, out: IntArray) {
            if (name == maxTextureSize()) out[0] = MAX_TEXTURE_SIZE
        }

        /**
         * Does nothing, so no caller ever sees a GL error from here.
         */
        @JvmStatic fun checkError(where: String) {}

        @JvmStatic
        @Synchronized
        fun genBuffers(n: Int, out: IntArray) {
            // Fills out[0] to out[n-1] with consecutive names; with nextName at 5 and n = 2, out
            // gets 5 and 6 and nextName ends at 7. With n = 0 nothing changes; an out shorter than
            // n throws.
            for (i in 0 until n) out[i] = nextName++.also { buffers.add(it) }
        }

        @JvmStatic
        @Synchronized
        fun deleteBuffers(n: Int, ids: IntArray) {
            // Removing a name that was never generated or is already deleted leaves the set as it
            // was.
            for (i in 0 until n) buffers.remove(ids[i])
        }

        @JvmStatic
        @Synchronized
        fun isBuffer(id: Int): Boolean = buffers.contains(id)

        @JvmStatic
        @Synchronized
        fun genVertexArrays(n: Int, out: IntArray) {
            for (i in 0 until n) out[i] = nextName++.also { vertexArrays.add(it) }
        }

        @JvmStatic
        @Synchronized
        fun deleteVertexArrays(n: Int, ids: IntArray) {
            for (i in 0 until n) vertexArrays.remove(ids[i])
        }

        @JvmStatic
        @Synchronized
        fun isVertexArray(id: Int): Boolean = vertexArrays.contains(id)

        @JvmStatic
        @Synchronized
        fun createShader(type: Int): Int = nextName++

        @JvmStatic
        @Synchronized
        fun createProgram(): Int = nextName++

        @JvmStatic
        fun getShaderiv(shader: Int, name: Int, out: IntArray, offset: Int) {
            // Writes true whatever name is asked, so the compile status always reads as compiled.
            out[offset] = trueValue()
        }

        @JvmStatic
        fun getProgramiv(program: Int, name: Int, out: IntArray, offset: Int) {
            // As for shaders: the link status always reads as linked.
            out[offset] = trueValue()
        }

        @JvmStatic fun getShaderInfoLog(shader: Int): String = ""
        @JvmStatic fun getProgramInfoLog(program: Int): String = ""
        /**
         * -1 is GL's value for a uniform that is not found; the uniform setters below ignore the
         * location anyway.
         */
        @JvmStatic fun getUniformLocation(program: Int, name: String): Int = -1
        const val depth = false
        const val cull = false
        /**
         * Always 0, since setProgram keeps nothing.
         */
        @JvmStatic fun getProgram(): Int = 0
        @JvmStatic fun setProgram(program: Int) {}
        /**
         * setBlendFunc keeps nothing, so this pair is what callers read back whatever they set.
         */
        @JvmStatic fun getBlendSrc(): Int = ONE
        @JvmStatic fun getBlendDst(): Int = ONE_MINUS_SRC_ALPHA
        @JvmStatic fun setBlendFunc(src: Int, dst: Int) {}
        /** The primitive mode the particle sheets draw with. */
        @JvmStatic fun getMaxAttributes(): Int = TRIANGLES
        @JvmStatic fun setArrayBuffer(target: Int) {}
        @JvmStatic fun setDepth(depth: Boolean, cull: Boolean) {}
        @JvmStatic fun bindBuffer(target: Int, buffer: Int) {}
        @JvmStatic fun bufferData(target: Int, size: Int, data: java.nio.Buffer?, usage: Int) {}
        @JvmStatic fun bufferData(target: Int, size: Int, data: FloatArray, usage: Int) {}
        @JvmStatic fun bindVertexArray(array: Int) {}
        @JvmStatic fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, offset: Int) {}
        @JvmStatic fun enableVertexAttribArray(index: Int) {}
        @JvmStatic fun disableVertexAttribArray(index: Int) {}
        @JvmStatic fun drawArraysInstanced(mode: Int, first: Int, count: Int, instances: Int) {}
        @JvmStatic fun activeTexture(unit: Int) {}
        @JvmStatic fun shaderSource(shader: Int, source: String) {}
        @JvmStatic fun compileShader(shader: Int) {}
        @JvmStatic fun attachShader(program: Int, shader: Int) {}
        @JvmStatic fun deleteShader(shader: Int) {}
        @JvmStatic fun bindAttribLocation(program: Int, index: Int, name: String) {}
        @JvmStatic fun linkProgram(program: Int) {}
        @JvmStatic fun deleteProgram(program: Int) {}
        @JvmStatic fun useProgram(program: Int) {}
        @JvmStatic fun uniform1f(location: Int, value: Float) {}
        @JvmStatic fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniform1i(location: Int, value: Int) {}
        @JvmStatic fun uniformMatrix3fv(location: Int, count: Int, transpose: Boolean, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniform1fv(location: Int, count: Int, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniform2fv(location: Int, count: Int, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniform3fv(location: Int, count: Int, values: FloatArray, offset: Int) {}
        @JvmStatic fun uniform4fv(location: Int, count: Int, values: FloatArray, offset: Int) {}
        /**
         * The clear, enable and disable calls below record nothing, so no cap is ever remembered
         * as on.
         */
        @JvmStatic fun clearColor(r: Float, g: Float, b: Float, a: Float) {}
        @JvmStatic fun clear(mask: Int) {}
        @JvmStatic fun enable(cap: Int) {}
        @JvmStatic fun disable(cap: Int) {}
        @JvmStatic fun blend(): Int = BLEND
        @JvmStatic fun depthTest(): Int = 0x0B71
        @JvmStatic fun one(): Int = ONE
        @JvmStatic fun oneMinusSrcAlpha(): Int = ONE_MINUS_SRC_ALPHA
        @JvmStatic fun blendFunc(src: Int, dst: Int) {}
    }
}
