package app.widget.mini;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetEntry;

/**
 * Controller of the nano widget (kind 2): the mini widget's icon and temperature, without the
 * location's name, in a one-cell layout.
 */
public class NanoWidgetController extends MiniWidgetController {
    public NanoWidgetController(Context context, WidgetEntry entry) {
        super(context, entry, "NanoWidgetController");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nano_widget_layout;
    }

    @Override
    protected boolean isLocationNameVisible() {
        return false;
    }
}
