package support;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.widget.RemoteViews;

import app.device.PendingIntentUtils;
import yo.app.R;
import yo.widget.WidgetController;

/**
 * The refresh button of a widget's controls: a tap sends the widget's provider an update
 * broadcast for this widget that asks for the weather again (WidgetController.EXTRA_REFRESH),
 * which the provider hands to the widget's controller. The preview and a released helper bind
 * nothing.
 */
public class ButtonHelper {
    private WidgetController controller;
    private boolean started;

    public ButtonHelper(WidgetController controller) {
        this.controller = controller;
    }

    public void start() {
        started = true;
    }

    public void release() {
        started = false;
        controller = null;
    }

    /** Binds the refresh button of [views] to the widget's provider. */
    public void apply(RemoteViews views) {
        WidgetController controller = this.controller;
        if (controller == null || !controller.isInteractive() || controller.isPreviewMode()) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(contextOf(controller));
        AppWidgetProviderInfo info = manager == null ? null : manager.getAppWidgetInfo(controller.getWidgetId());
        if (info == null || info.provider == null) return;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(info.provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{controller.getWidgetId()});
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, controller.getWidgetId());
        intent.putExtra(WidgetController.EXTRA_REFRESH, true);
        WidgetController.requestCounter++;
        PendingIntent pendingIntent = PendingIntentUtils.getBroadcastPendingIntent(contextOf(controller), WidgetController.requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
    }

    public boolean isStarted() {
        return started;
    }

    private static android.content.Context contextOf(WidgetController controller) {
        return controller.getContext();
    }
}
