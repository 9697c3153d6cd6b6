/*
 * Checks for exactly one set bit: 8u and 7u share none, so true; 0u is ruled out first.
 */
package math

object PowerOfTwo {
    fun isPowerOfTwo(value: UInt): Boolean = value != 0u && (value and (value - 1u)) == 0u
}
