/*
 * Holds the parallax distances of the four hill layers, in increasing order. The getter returns
 * the shared array itself, so writing to it changes the distances for every caller.
 */
package app.landscape.hills;

public abstract class HillDistances {
    private static final float[] distances = {3000.0f, 9000.0f, 15000.0f, 20000.0f};

    public static final float[] getDistances() {
        return distances;
    }
}
