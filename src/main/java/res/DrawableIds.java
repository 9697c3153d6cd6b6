/*
 * Holds drawable ids as non-final statics: five literals, four menu icons and an on/off pair of
 * location icons taken from R.drawable.
 */
package res;

public abstract class DrawableIds {
    public static int drawableA = 2131231208;
    public static int drawableB = 2131231209;
    public static int drawableC = 2131231216;
    public static int drawableD = 2131231217;
    public static int drawableE = 2131231218;
    // location menu
    public static int iconA = R.drawable.ic_k2_placeholder;
    /**
     * iconA to iconD all take the same placeholder id, so their values cannot tell these icons
     * apart.
     */
    public static int iconB = R.drawable.ic_k2_placeholder;
    public static int iconC = R.drawable.ic_k2_placeholder;
    public static int iconD = R.drawable.ic_k2_placeholder;
    // location properties: home follows the device's place, or not
    public static int iconOn = R.drawable.ic_my_location_grey_24dp;
    public static int iconOff = R.drawable.ic_map_marker_off_grey600_24dp;
}
