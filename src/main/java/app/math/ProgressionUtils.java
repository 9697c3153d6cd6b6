/*
 * Computes the final element that an arithmetic progression really reaches between first and last,
 * for int or long steps. It uses floor-mod arithmetic that stays non-negative.
 */
package app.math;

public abstract class ProgressionUtils {
    private static final int progressionModInt(int first, int second, int modulus) {
        return floorModInt(floorModInt(first, modulus) - floorModInt(second, modulus), modulus);
    }

    private static final long progressionModLong(long first, long second, long modulus) {
        return floorModLong(floorModLong(first, modulus) - floorModLong(second, modulus), modulus);
    }

    /**
     * Moves last back onto the progression. For first 1, last 10 and step 4, the difference is
     * ((10 mod 4) - (1 mod 4)) mod 4 = 1, so the result is 9, as in 1, 5, 9. For step -4 from 10
     * to 1 the difference is also 1, and the result is 2. An empty range returns last unchanged.
     */
    public static final int progressionLastInt(int first, int last, int step) {
        int difference;
        if (step > 0) {
            if (first < last) {
                difference = progressionModInt(last, first, step);
                last -= difference;
            }
        } else {
            // Only a step of zero reaches this check.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }

            if (first > last) {
                difference = progressionModInt(first, last, -step);
                last += difference;
            }
        }

        return last;
    }

    public static final long progressionLastLong(long first, long last, long step) {
        long difference;
        if (step > 0L) {
            if (first < last) {
                difference = progressionModLong(last, first, step);
                last -= difference;
            }
        } else {
            if (step >= 0L) {
                throw new IllegalArgumentException("Step is zero.");
            }

            if (first > last) {
                difference = progressionModLong(first, last, -step);
                last += difference;
            }
        }

        return last;
    }

    /**
     * The result lies in 0..modulus-1 for a positive modulus: -7 with modulus 3 gives a remainder
     * of -1, then 2.
     */
    private static final int floorModInt(int value, int modulus) {
        int remainder = value % modulus;
        return remainder < 0 ? remainder + modulus : remainder;
    }

    private static final long floorModLong(long value, long modulus) {
        long remainder = value % modulus;
        return remainder < 0L ? remainder + modulus : remainder;
    }
}
