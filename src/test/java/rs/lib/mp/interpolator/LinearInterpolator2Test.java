/*
 * Checks LinearInterpolator2 over the points (10, 0), (20, 100) and (30, 50). It interpolates
 * linearly inside a segment and returns the end value outside the range.
 */
package rs.lib.mp.interpolator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearInterpolator2Test {
    private static LinearInterpolator2 ramp() {
        return new LinearInterpolator2(new InterpolationPoint[] {
                new InterpolationPoint(10f, 0f),
                new InterpolationPoint(20f, 100f),
                new InterpolationPoint(30f, 50f)
        });
    }

    @Test
    public void interpolatesInsideSegmentsAndClampsOutside() {
        LinearInterpolator2 f = ramp();
        assertEquals(50f, (Float) f.get(15f), 1e-4f);
        assertEquals(75f, (Float) f.get(25f), 1e-4f);
        assertEquals(0f, (Float) f.get(-5f), 0f);
        assertEquals(50f, (Float) f.get(99f), 0f);
    }

    @Test
    public void cachedIndexWalksBothWays() {
        LinearInterpolator2 f = ramp();
        // Lookups jump from the last segment to the first and back, so the cached segment index
        // must move both ways. 24 gives 100 + 0.4 * (50 - 100) = 80.
        assertEquals(55f, (Float) f.get(29f), 1e-4f);
        assertEquals(10f, (Float) f.get(11f), 1e-4f);
        assertEquals(100f, (Float) f.get(20f), 1e-4f);
        assertEquals(80f, (Float) f.get(24f), 1e-4f);
    }
}
