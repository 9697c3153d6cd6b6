/*
 * Holds a mutable float span with start and end and derives its midpoint and random samples from
 * it. Both the constructor and setRange pass through one setter, so the NaN rule on end applies in
 * both.
 */
package app.bridge;

import rand.Random2;

public final class FloatRange {
    private float end;
    private float start;

    public FloatRange(float start, float end) {
        setRange(start, end);
    }

    public final float getEnd() {
        return this.end;
    }

    public final float getStart() {
        return this.start;
    }

    /**
     * Midpoint as start plus half the span; for example start 2 and end 6 give 2 + 4 / 2 = 4.
     */
    public final float getCenter() {
        float f = this.start;
        return f + ((this.end - f) / 2);
    }

    /**
     * Scales the shared default Random2's nextFloat by the span and offsets it by start.
     */
    public final float randomValue() {
        Random2 random2 = Random2.Companion.getDefault();
        float f = this.start;
        return f + (random2.nextFloat() * (this.end - f));
    }

    public final void setRange(float start, float end) {
        this.start = start;
        // A NaN end collapses the range onto start, so (3, NaN) becomes (3, 3); start itself is
        // stored as given.
        this.end = Float.isNaN(end) ? this.start : end;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FloatRange) || this.start != ((FloatRange) obj).start || this.end != ((FloatRange) obj).end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the raw bit patterns of both bounds, so equal ranges hash alike.
        return (Float.floatToIntBits(this.start) * 31) + Float.floatToIntBits(this.end);
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
