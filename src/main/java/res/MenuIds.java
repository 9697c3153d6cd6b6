package res;

/**
 * Menu resource ids: a location's popup menu in the search list and the location properties
 * screen's menu.
 */
public abstract class MenuIds {
    public static final int menu = R.menu.location_item_menu;
    public static final int properties = R.menu.location_properties;
}
