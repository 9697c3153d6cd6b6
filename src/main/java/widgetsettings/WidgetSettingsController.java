package widgetsettings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;
import widgetpreview.WidgetItem;
import widgetpreview.WidgetPickerSheet;

/**
 * The widget settings screen's part that places a widget: once the preview configurator has
 * saved the appearance (onWidgetConfigured), the widget picker sheet offers the widgets, and the
 * launcher is asked to pin the chosen one. When it has, the widget's own configuration screen
 * opens for the new widget (its location and the rest), which registers it. dispose() lets go of
 * an open picker, so a later tap places nothing.
 */
public class WidgetSettingsController {
    private final FragmentActivity activity;
    private WidgetPickerSheet picker;

    public WidgetSettingsController(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Offers the widgets to place; nothing happens where pinning isn't supported. */
    public void onWidgetConfigured() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this.activity);
        if (Build.VERSION.SDK_INT < 26 || manager == null || !manager.isRequestPinAppWidgetSupported()) {
            return;
        }
        this.picker = new WidgetPickerSheet();
        this.picker.setOnItemClick(item -> {
            requestPin(manager, item);
            return Unit.INSTANCE;
        });
        this.picker.show(this.activity.getSupportFragmentManager(), "widget_picker");
    }

    private void requestPin(AppWidgetManager manager, WidgetItem item) {
        // The launcher adds the new widget's id to the callback, which the configuration screen reads.
        Intent configure = new Intent(this.activity, item.getActivityClass());
        PendingIntent callback = PendingIntent.getActivity(this.activity, 0, configure,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        manager.requestPinAppWidget(new ComponentName(this.activity, item.getProviderClass()), null, callback);
    }

    public void dispose() {
        if (this.picker != null) {
            this.picker.setOnItemClick(null);
            this.picker = null;
        }
    }
}
