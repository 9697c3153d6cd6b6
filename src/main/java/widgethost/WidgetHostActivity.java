package widgethost;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import app.host.startup.AppContext;
import callbacks.WidgetCallback;
import i18n.Strings;
import screen.BaseScreenActivity;
import yo.app.AppResources;
import yo.widget.WidgetConfigurator;

/**
 * The configuration screen that the launcher opens for a widget of one kind (the subclass gives
 * the kind and its style options). A widget that has no entry yet is being placed: the screen
 * shows the create button, and the configurator answers the launcher. A placed widget is edited,
 * and its settings are saved when the screen is left.
 */
public class WidgetHostActivity extends BaseScreenActivity implements WidgetCallback {
    private final int widgetType;
    private StyleOptions styleOptions = new StyleOptions();
    private WidgetConfigurator configurator;

    public WidgetHostActivity(int widgetType) {
        super(AppContext.getInstance().getHost());
        this.widgetType = widgetType;
    }

    /** The kind's options; "showLocation" offers the location switch. */
    public void setStyleOptions(StyleOptions styleOptions) {
        styleOptions.hasLocationSwitch |= styleOptions.showLocation;
        this.styleOptions = styleOptions;
    }

    @Override
    protected void doBeforeCreate(Bundle bundle) {
        // Leaving before the widget is created cancels its placing.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setTitle(Strings.translate("Widget"));
        setContentView(AppResources.layout.widget_configuration_layout);
        this.configurator = new WidgetConfigurator(this);
        this.configurator.setStyleOptions(this.styleOptions);
        this.configurator.setWidgetType(this.widgetType);
        this.configurator.setAppWidgetId(widgetId);
        this.configurator.setEditMode(AppContext.getInstance().getModel().getWidgetConfig().getWidgetEntry(widgetId) == null);
        this.configurator.initViews();
    }

    @Override
    protected void doDestroy() {
        if (this.configurator != null) {
            this.configurator.onDestroy();
            this.configurator = null;
        }
        super.doDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.configurator != null) {
            this.configurator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.configurator != null) {
            this.configurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if (this.configurator != null) {
            this.configurator.onColorSelected(dialogId, color);
        }
    }

    @Override
    public void onColorDialogClosed(int dialogId) {
    }

    @Override
    protected void onStop() {
        if (this.configurator != null) {
            this.configurator.saveIfNotEditing();
            AppContext.getInstance().getWidgetManager().requestUpdate();
        }
        super.onStop();
    }
}
