package res;

/**
 * Boolean resource ids: whether the screen is a tablet's, whether the layout runs right to left.
 */
public abstract class BoolIds {
    public static final int isTablet = R.bool.is_tablet;
    public static final int isRtl = R.bool.is_rtl;
}
