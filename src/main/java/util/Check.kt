package util

import log.Log2
import java.io.InputStream

/**
 * Null-safe comparisons, power-of-two helpers, and checks that log a failed condition as an error
 * and let the caller go on.
 */
object Check {
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun matches(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun same(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isSameId(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun contains(items: Array<String>, item: String?): Boolean = items.contains(item)

    @JvmStatic
    fun checkTrue(condition: Boolean, message: String) {
        if (!condition) fail(message)
    }

    @JvmStatic
    fun isTrue(condition: Boolean, message: String) = checkTrue(condition, message)

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) = checkTrue(condition, message)

    @JvmStatic
    fun check(condition: Boolean, message: String) = checkTrue(condition, message)

    @JvmStatic
    fun require(condition: Boolean, message: String) = checkTrue(condition, message)

    @JvmStatic
    fun checkFalse(condition: Boolean, message: String) = checkTrue(!condition, message)

    @JvmStatic
    fun isFalse(condition: Boolean, message: String) = checkTrue(!condition, message)

    @JvmStatic
    fun assertFalse(condition: Boolean, message: String) = checkTrue(!condition, message)

    @JvmStatic
    fun checkNotNull(value: Any?, message: String) = checkTrue(value != null, message)

    @JvmStatic
    fun notNull(value: Any?, message: String) = checkTrue(value != null, message)

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) = checkTrue(value != null, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = checkTrue(value == null, message)

    @JvmStatic
    fun isNull(value: Any?, message: String) = checkTrue(value == null, message)

    private fun fail(message: String) {
        Log2.error(IllegalStateException(message))
    }

    /**
     * The largest power of two not above value, e.g. 6 gives 4; values below 1 give 1.
     */
    @JvmStatic
    fun floorPowerOf2(value: Int): Int = if (value < 1) 1 else Integer.highestOneBit(value)

    /**
     * The smallest power of two not below value, e.g. 5 gives 8; with [strict] a power of two
     * gives the next one (4 gives 8).
     */
    @JvmStatic
    fun nextPowerOf2(value: Int, strict: Boolean): Int {
        var p = 1
        while (p < value || (strict && p == value)) p = p shl 1
        return p
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream gives null.
     */
    @JvmStatic
    fun readText(stream: InputStream?): String? = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
}
