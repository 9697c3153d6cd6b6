/*
 * Returns the smaller of two ints read as unsigned: -1 counts as 4294967295, so minUnsigned(-1, 5)
 * returns 5.
 */
package app.util;

abstract class UnsignedIntMath {
    public static int minUnsigned(int a, int b) {
        return Integer.compareUnsigned(a, b) > 0 ? b : a;
    }
}
