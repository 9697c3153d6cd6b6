/*
 * Holds layout ids as non-final statics: one literal and four taken from R.layout, for the
 * location search, picker, station item and properties layouts.
 */
package res;

public abstract class LayoutIds {
    public static int layoutA = 2131427422;
    // location search
    public static int searchLayout = R.layout.location_search_fragment;
    public static int pickerLayout = R.layout.location_picker_fragment;
    // location weather settings
    public static int stationItem = R.layout.station_item;
    // location properties
    public static int locationProperties = R.layout.location_properties;
}
