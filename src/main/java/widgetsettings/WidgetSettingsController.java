package widgetsettings;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.host.startup.AppContext;
import core.Logger;

/**
 * The widget settings screen's part that places a widget: once the preview configurator has
 * saved the appearance (onWidgetConfigured), it asks the launcher to pin a small clock widget
 * (kind 6). When the launcher reports the new widget's id, the widget is registered to show the
 * home location. dispose() stops listening for that report.
 */
public class WidgetSettingsController {
    private static final String ACTION_PINNED = "yo.app.action.WIDGET_PINNED";
    private static final String PROVIDER = "yo.widget.clock.ClockSmallWidgetProvider";
    private static final int WIDGET_TYPE = 6;

    private final Activity activity;
    private boolean receiverRegistered;

    private final BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Logger.log("WidgetSettingsController", "pinned, widgetId=" + widgetId);
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return;
            }
            AppContext.getInstance().getWidgetManager().registerWidget(WIDGET_TYPE, widgetId, "#home", false);
        }
    };

    public WidgetSettingsController(Activity activity) {
        this.activity = activity;
    }

    /** Asks the launcher to pin the widget; nothing happens where pinning isn't supported. */
    public void onWidgetConfigured() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this.activity);
        if (Build.VERSION.SDK_INT < 26 || manager == null || !manager.isRequestPinAppWidgetSupported()) {
            return;
        }
        if (!this.receiverRegistered) {
            ContextCompat.registerReceiver(this.activity, this.pinReceiver, new IntentFilter(ACTION_PINNED), ContextCompat.RECEIVER_NOT_EXPORTED);
            this.receiverRegistered = true;
        }
        Intent callback = new Intent(ACTION_PINNED).setPackage(this.activity.getPackageName());
        PendingIntent pendingCallback = PendingIntent.getBroadcast(this.activity, 0, callback,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        manager.requestPinAppWidget(new ComponentName(this.activity.getPackageName(), PROVIDER), null, pendingCallback);
    }

    public void dispose() {
        if (this.receiverRegistered) {
            this.activity.unregisterReceiver(this.pinReceiver);
            this.receiverRegistered = false;
        }
    }
}
