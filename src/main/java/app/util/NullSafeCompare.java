/*
 * Compares two Comparables with null ordered first. The same reference, including two nulls, gives
 * 0, and a single null sorts before any value.
 */
package app.util;

abstract class NullSafeCompare {
    public static int compareNullSafe(Comparable a, Comparable b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
