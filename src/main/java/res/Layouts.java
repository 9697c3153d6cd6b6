package res;

/**
 * Layouts of the small views in yo.lib.android.view.
 */
public abstract class Layouts {
    public static final int checkedPropertyView = R.layout.checked_property_view;
    public static final int dotItem = R.layout.dot_item;
}
