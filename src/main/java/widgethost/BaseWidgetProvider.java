package widgethost;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.host.startup.AppContext;
import core.Logger;
import widgets.WidgetHost;
import widgets.WidgetSizeInfo;
import yo.widget.WidgetController;

/**
 * The AppWidgetProvider of one widget kind (1 mini, 2 nano, 3 forecast, 4 inspector, 5 clock,
 * 6 small clock). Android's broadcasts for its widgets are handed to the app's widget registry
 * (AppContext's WidgetHost) once the model has loaded: an update builds each widget's views with
 * its controller (made on first use from the widget's saved entry), a size change redraws the
 * widget at its new size, and a removed widget's controller and entry are dropped.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    private final int widgetType;

    protected BaseWidgetProvider(int widgetType) {
        this.widgetType = widgetType;
    }

    public int getWidgetType() {
        return widgetType;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.log("BaseWidgetProvider", "onUpdate: type=%d, %d widget(s)", widgetType, appWidgetIds.length);
        whenReady(host -> {
            for (int widgetId : appWidgetIds) {
                WidgetController controller = host.getOrCreateController(widgetType, widgetId);
                if (controller == null) {
                    // Not configured yet: its configuration activity registers it.
                    continue;
                }
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                if (controller.getSizeInfo() == null && options != null) {
                    WidgetSizeInfo sizeInfo = new WidgetSizeInfo(options);
                    if (sizeInfo.isValid()) controller.setSizeInfo(sizeInfo);
                }
                push(appWidgetManager, controller);
            }
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        whenReady(host -> {
            WidgetController controller = host.getOrCreateController(widgetType, widgetId);
            if (controller == null) return;
            controller.setSizeInfo(new WidgetSizeInfo(newOptions));
            push(appWidgetManager, controller);
        });
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        whenReady(host -> {
            for (int widgetId : appWidgetIds) {
                host.removeWidget(widgetId);
            }
        });
    }

    /** A widget button's update broadcast (e.g. refresh) goes to the widget's controller first. */
    @Override
    public void onReceive(Context context, Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && intent.hasExtra(WidgetController.EXTRA_REFRESH)) {
            whenReady(host -> {
                WidgetController controller = host.getOrCreateController(widgetType, widgetId);
                if (controller != null) controller.handleIntent(intent);
            });
        }
        super.onReceive(context, intent);
    }

    private static void push(AppWidgetManager appWidgetManager, WidgetController controller) {
        RemoteViews views = controller.getRemoteViews();
        if (views != null) {
            appWidgetManager.updateAppWidget(controller.getWidgetId(), views);
        }
    }

    /** Runs [job] on the widget registry once the model has loaded (at once when it has). */
    private static void whenReady(HostJob job) {
        if (!AppContext.isInitialized()) {
            Logger.log("BaseWidgetProvider", "app not started, skipped");
            return;
        }
        AppContext appContext = AppContext.getInstance();
        appContext.startLoading(() -> {
            WidgetHost host = appContext.getWidgetManager();
            if (host != null) job.run(host);
        });
    }

    private interface HostJob {
        void run(WidgetHost host);
    }
}
