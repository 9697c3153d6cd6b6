/*
 * Answers the texture and batch code's GL calls in-process: a synchronized counter and set hand
 * out texture names and track which are live, and getError reports no error, so checkError never
 * throws. Each drawing or state call from bindTexture on has an empty body.
 */
package gl

/**
 * The GL calls of the texture and batch code, with the GL ES constants. Stand-in for the GL driver
 * (Robolectric has none): nothing is drawn; texture names are handed out and tracked so that the
 * texture life cycle runs, and no call reports an error.
 */
object GlApi {
    const val UNSIGNED_BYTE = 0x1401
    const val FLOAT = 0x1406
    const val PACKED_16_BIT = 0x8363
    const val TEXTURE_2D = 0x0DE1
    const val TEXTURE0 = 0x84C0
    const val RED = 0x1903
    const val RG = 0x8227
    const val RGB = 0x1907
    const val RGBA = 0x1908
    const val SINGLE_CHANNEL = 0x1909
    const val R8 = 0x8229
    const val RG8 = 0x822B
    const val R16F = 0x822D
    const val R32F = 0x822E
    const val RG16F = 0x822F
    const val RG32F = 0x8230
    const val RGB16F = 0x881B
    const val RGB32F = 0x8815
    const val RGBA16F = 0x881A
    const val RGBA32F = 0x8814
    const val NEAREST = 0x2600
    const val LINEAR = 0x2601
    const val MIPMAP_FILTER_NEAREST = 0x2700
    const val MIPMAP_FILTER_LINEAR = 0x2703
    const val MIPMAP_FILTER_DEFAULT = 0x2701
    const val TEXTURE_MAG_FILTER = 0x2800
    const val TEXTURE_MIN_FILTER = 0x2801
    const val TEXTURE_WRAP_S = 0x2802
    const val TEXTURE_WRAP_T = 0x2803
    const val TEXTURE_MAX_ANISOTROPY = 0x84FE
    const val REPEAT = 0x2901
    const val CLAMP_TO_EDGE = 0x812F
    const val GENERATE_MIPMAP_HINT = 0x8192
    const val MIPMAP_HINT_MODE = 0x1102
    const val UNPACK_ALIGNMENT = 0x0CF5
    const val GL_NO_ERROR = 0
    const val GL_BLEND = 0x0BE2
    const val GL_SCISSOR_TEST = 0x0C11
    const val GL_STENCIL_TEST = 0x0B90
    const val GL_COLOR_BUFFER_BIT = 0x4000
    const val GL_STENCIL_BUFFER_BIT = 0x0400
    const val GL_TRIANGLES = 0x0004
    const val GL_ONE = 1
    const val GL_SRC_ALPHA = 0x0302
    const val GL_ONE_MINUS_SRC_ALPHA = 0x0303
    const val GL_ALWAYS = 0x0207
    const val GL_NOTEQUAL = 0x0205
    const val GL_KEEP = 0x1E00
    const val GL_INCR = 0x1E02

    /**
     * Names handed out and not yet deleted; isTexture answers from this set.
     */
    private val textures = HashSet<Int>()
    /**
     * Starts at 1 and only grows, so 0 is never handed out and a deleted name is not reused; two
     * calls genTextures(2, out) fill 1, 2 and then 3, 4.
     */
    private var nextTexture = 1

    /**
     * The three texture methods share the object's lock, so threads calling them at once get
     * distinct names and see a consistent set.
     */
    @Synchronized
    fun genTextures(n: Int, out: IntArray) {
        // out needs at least n slots, else the array write throws; an n of 0 or less writes
        // nothing.
        for (i in 0 until n) {
            out[i] = nextTexture++
            textures.add(out[i])
        }
    }

    @Synchronized
    fun deleteTextures(n: Int, ids: IntArray) {
        // Names not in the set, such as 0 or one already deleted, are ignored.
        for (i in 0 until n) textures.remove(ids[i])
    }

    @Synchronized
    fun isTexture(id: Int): Boolean = textures.contains(id)

    fun getError(): Int = GL_NO_ERROR

    /**
     * Lowercase hex without padding: an error of 1282 gives 0x502.
     */
    fun errorString(error: Int): String = "0x" + Integer.toHexString(error)

    /**
     * Reports the pending GL error, if any, with the place given.
     */
    fun checkError(where: String) {
        val error = getError()
        // With getError fixed at GL_NO_ERROR, this throw is not reached.
        if (error != GL_NO_ERROR) throw IllegalStateException("GL error ${errorString(error)} in $where")
    }

    /**
     * These calls take any arguments, null data included, and change no state, so bound textures,
     * filters, blending and stencil settings are not tracked anywhere.
     */
    fun bindTexture(target: Int, id: Int) {}
    fun activeTexture(unit: Int) {}
    fun texImage2D(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, data: ByteArray?) {}
    fun texSubImage2D(target: Int, level: Int, x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, data: ByteArray?) {}
    fun texParameteri(target: Int, name: Int, value: Int) {}
    fun texParameterf(target: Int, name: Int, value: Float) {}
    fun generateMipmap(target: Int) {}
    fun hint(target: Int, mode: Int) {}
    fun pixelStorei(name: Int, value: Int) {}
    fun enable(cap: Int) {}
    fun disable(cap: Int) {}
    fun scissor(x: Int, y: Int, width: Int, height: Int) {}
    fun blendFunc(src: Int, dst: Int) {}
    fun blendFuncSeparate(srcRgb: Int, dstRgb: Int, srcAlpha: Int, dstAlpha: Int) {}
    fun clearColor(r: Float, g: Float, b: Float, a: Float) {}
    fun clear(mask: Int) {}
    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {}
    fun stencilOp(fail: Int, zFail: Int, zPass: Int) {}
    fun stencilFunc(func: Int, ref: Int, mask: Int) {}
}
