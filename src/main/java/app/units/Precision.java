/*
 * Wraps an integer index that is set once at construction and can only be read.
 */
package app.units;

public final class Precision {
    private int index;

    public Precision(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }
}
