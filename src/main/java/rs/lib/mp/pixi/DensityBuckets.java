/*
 * Maps density levels 0 to 5 to scale factors and keeps each density's name at the same index of a
 * parallel array.
 */
package rs.lib.mp.pixi;

public final class DensityBuckets {
    public static final DensityBuckets INSTANCE = new DensityBuckets();
    private static final float[] SCALE_FACTORS = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
    private static final String[] DENSITY_NAMES = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private DensityBuckets() {
    }

    /**
     * Out-of-range levels give 1.0: scaleFor(3) is 2.0, while scaleFor(6) and scaleFor(-1) are
     * both 1.0.
     */
    public static float scaleFor(int densityLevel) {
        return densityLevel >= 0 && densityLevel < 6 ? SCALE_FACTORS[densityLevel] : 1.0F;
    }

    /**
     * Returns the shared array, not a copy, so a caller's write changes it for every user.
     */
    public final String[] getDensityNames() {
        return DENSITY_NAMES;
    }

    public final float[] getScaleFactors() {
        return SCALE_FACTORS;
    }
}
