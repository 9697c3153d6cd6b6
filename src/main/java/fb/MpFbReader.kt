package fb

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes a FlatBuffers buffer of display object tables. The table's fields, in slot order, are
 * those of [MpFbDisplayObject]: name, type (strings), x, y, pivotX, pivotY, rotation, alpha
 * (doubles), visible (string), region (table), regions and children (vectors of tables). A region
 * table holds x, y, width and height as floats.
 */
internal class MpFbReader(data: ByteArray) {
    private val bb: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readRoot(): MpFbDisplayObject = readDisplayObject(bb.getInt(0))

    /**
     * Position of the field in slot i of the table at t, or 0 when the field is absent.
     */
    private fun field(t: Int, i: Int): Int {
        val vtable = t - bb.getInt(t)
        val vtableSize = bb.getShort(vtable).toInt() and 0xffff
        val slot = 4 + 2 * i
        if (slot >= vtableSize) return 0
        val offset = bb.getShort(vtable + slot).toInt() and 0xffff
        return if (offset == 0) 0 else t + offset
    }

    private fun indirect(p: Int): Int = p + bb.getInt(p)

    private fun string(t: Int, i: Int): String? {
        val p = field(t, i)
        if (p == 0) return null
        val s = indirect(p)
        val length = bb.getInt(s)
        val bytes = ByteArray(length)
        for (k in 0 until length) bytes[k] = bb.get(s + 4 + k)
        return String(bytes, Charsets.UTF_8)
    }

    private fun double(t: Int, i: Int): Double? {
        val p = field(t, i)
        return if (p == 0) null else bb.getDouble(p)
    }

    private fun tables(t: Int, i: Int): List<Int> {
        val p = field(t, i)
        if (p == 0) return emptyList()
        val v = indirect(p)
        val n = bb.getInt(v)
        return (0 until n).map { indirect(v + 4 + 4 * it) }
    }

    private fun readRegion(t: Int): MpFbRegion {
        fun float(i: Int): Float {
            val p = field(t, i)
            return if (p == 0) 0f else bb.getFloat(p)
        }
        return MpFbRegion(float(0), float(1), float(2), float(3))
    }

    private fun readDisplayObject(t: Int): MpFbDisplayObject {
        val regionField = field(t, 9)
        return MpFbDisplayObject(
            name = string(t, 0),
            type = string(t, 1),
            x = double(t, 2),
            y = double(t, 3),
            pivotX = double(t, 4),
            pivotY = double(t, 5),
            rotation = double(t, 6),
            alpha = double(t, 7),
            visible = string(t, 8),
            region = if (regionField == 0) null else readRegion(indirect(regionField)),
            regions = tables(t, 10).map { readRegion(it) },
            children = tables(t, 11).map { readDisplayObject(it) },
        )
    }
}
