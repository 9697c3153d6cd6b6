package armature

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A table of a skeleton file, a FlatBuffers buffer. The root table is the collection: name
 * (slot 0) and armatures (1). An armature: name (0), bones (1), animations (2). A bone: name (0),
 * parent (1), display (2), transform (3). A transform: x, y, skewX, skewY, scaleX, scaleY (floats,
 * slots 0-5). An animation: name (0), duration in ms (1, int), play times (2, int), timelines (3).
 * A timeline: bone name (0), frames (1). A frame: time in ms (0, int), transform (1).
 */
class MpFbArmature private constructor(private val bb: ByteBuffer, private val t: Int) {

    /**
     * Position of the field in slot i, or 0 when the field is absent.
     */
    private fun field(i: Int): Int {
        val vtable = t - bb.getInt(t)
        val vtableSize = bb.getShort(vtable).toInt() and 0xffff
        val slot = 4 + 2 * i
        if (slot >= vtableSize) return 0
        val offset = bb.getShort(vtable + slot).toInt() and 0xffff
        return if (offset == 0) 0 else t + offset
    }

    private fun indirect(p: Int): Int = p + bb.getInt(p)

    fun string(i: Int): String? {
        val p = field(i)
        if (p == 0) return null
        val s = indirect(p)
        val length = bb.getInt(s)
        val bytes = ByteArray(length)
        for (k in 0 until length) bytes[k] = bb.get(s + 4 + k)
        return String(bytes, Charsets.UTF_8)
    }

    fun float(i: Int, default: Float): Float {
        val p = field(i)
        return if (p == 0) default else bb.getFloat(p)
    }

    fun int(i: Int, default: Int): Int {
        val p = field(i)
        return if (p == 0) default else bb.getInt(p)
    }

    /** The table in slot i, or null when absent. */
    fun table(i: Int): MpFbArmature? {
        val p = field(i)
        return if (p == 0) null else MpFbArmature(bb, indirect(p))
    }

    /** The tables of the vector in slot i (empty when absent). */
    fun tables(i: Int): List<MpFbArmature> {
        val p = field(i)
        if (p == 0) return emptyList()
        val v = indirect(p)
        val n = bb.getInt(v)
        return (0 until n).map { MpFbArmature(bb, indirect(v + 4 + 4 * it)) }
    }

    companion object {
        /** The root table of the buffer. */
        fun read(data: ByteArray): MpFbArmature {
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return MpFbArmature(bb, bb.getInt(0))
        }
    }
}
