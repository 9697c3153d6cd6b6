/*
 * Holds a mutable int pair with value equality and hashing. No ordering is enforced, so start may
 * exceed end.
 */
package app.bridge;

public final class IntRange {
    private int end;
    private int start;

    public IntRange(int start, int end) {
        setRange(start, end);
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }

    public final void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IntRange) || this.start != ((IntRange) obj).start || this.end != ((IntRange) obj).end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example (1, 2) hashes to 1 * 31 + 2 = 33, while (2, 1) gives 63, so order matters.
        return (this.start * 31) + this.end;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
