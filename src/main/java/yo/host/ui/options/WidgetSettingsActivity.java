/*
 * Hosts the widget configurator on the Widgets settings screen in result-only mode, with a
 * WidgetSettingsController told when the configurator finishes. doCreate inflates the
 * configuration views, sets the configurator's widget type, id and style options, and then builds
 * the controller. Color and permission callbacks go to the configurator while it exists, and on
 * each stop it saves unless editing before widgets are asked to update.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import callbacks.WidgetCallback;

import screen.BaseScreenActivity;

import widgethost.StyleOptions;

import util.ListenerUtils;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import i18n.Strings;

import widgetsettings.WidgetSettingsController;

import yo.app.AppResources;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends BaseScreenActivity implements WidgetCallback {
    private WidgetSettingsController configurator;
    private yo.widget.WidgetConfigurator widgetView;

    public WidgetSettingsActivity() {
        super(AppContext.getInstance().getHost());
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setTitle(Strings.translate("Widgets"));
        setContentView(AppResources.layout.widget_settings_layout);
        LayoutInflater.from(this).inflate(AppResources.layout.widget_configuration_layout, (ViewGroup) findViewById(AppResources.id.config_section), true);
        this.widgetView = new yo.widget.WidgetConfigurator(this);
        this.widgetView.setResultOnly(true);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Edit mode is turned on only on API 26 and later, and only where the launcher reports
        // support for pinning widgets.
        if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
            this.widgetView.setEditMode(true);
        }
        this.widgetView.setWidgetType(6);
        this.widgetView.setAppWidgetId(-100);
        // The runnable reads configurator when it runs, and that field is assigned only at the end
        // of doCreate.
        this.widgetView.onFinish = new Runnable() {
            @Override
            public void run() {
                WidgetSettingsActivity.this.configurator.onWidgetConfigured();
            }
        };
        StyleOptions styleOptions = new StyleOptions();
        boolean hasActiveWidget = false;
        // hasActiveWidget becomes true when any existing widget controller has a settings type
        // other than 3; with no controllers it stays false.
        Object found = ListenerUtils.find(AppContext.getInstance().getWidgetManager().getControllers(), new ListenerUtils.Condition() {
            @Override
            protected boolean matches() {
                return ((WidgetController) this.item).getModel().getSettings().type != 3;
            }
        });
        if (found != null) {
            hasActiveWidget = true;
        }
        styleOptions.hasActiveWidget = hasActiveWidget;
        styleOptions.hasActiveWidget = hasActiveWidget;
        this.widgetView.setStyleOptions(styleOptions);
        this.widgetView.initViews();
        this.configurator = new WidgetSettingsController(this);
    }

    @Override
    protected void doDestroy() {
        this.configurator.dispose();
        // Clearing widgetView makes the callbacks forwarded after destruction skip the
        // configurator.
        yo.widget.WidgetConfigurator widgetConfigurator = this.widgetView;
        if (widgetConfigurator != null) {
            widgetConfigurator.onDestroy();
            this.widgetView = null;
        }
        super.doDestroy();
    }

    @Override
    public void onColorDialogClosed(int i) {
    }

    @Override
    public void onColorSelected(int i, int i2) {
        yo.widget.WidgetConfigurator widgetConfigurator = this.widgetView;
        if (widgetConfigurator != null) {
            widgetConfigurator.onColorSelected(i, i2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        yo.widget.WidgetConfigurator widgetConfigurator = this.widgetView;
        if (widgetConfigurator != null) {
            widgetConfigurator.onRequestPermissionsResult(i, strArr, iArr);
        }
    }

    @Override
    protected void onStop() {
        yo.widget.WidgetConfigurator widgetConfigurator = this.widgetView;
        if (widgetConfigurator != null) {
            // Runs on every stop, and the configurator save comes before the widget manager is
            // asked to update.
            widgetConfigurator.saveIfNotEditing();
        }
        AppContext.getInstance().getWidgetManager().requestUpdate();
        super.onStop();
    }
}
