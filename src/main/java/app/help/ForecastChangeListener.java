/*
 * Handles the Change button on the forecast help page. It logs an analytics event, dismisses the
 * dialog, and starts the forecast settings intent (built with a null argument) through the host's
 * activity-result controller. Once a settings result arrives, the host is told the native popup
 * closed and the weather updater is refreshed.
 */
package app.help;

import android.content.Intent;
import android.view.View;

import app.bridge.Analytics;

import tasks.TaskEvents;

import forecast.ForecastSettingsIntents;

class ForecastChangeListener implements View.OnClickListener {
    final HelpController controller;

    ForecastChangeListener(HelpController inHelpController) {
        this.controller = inHelpController;
    }

    @Override
    public void onClick(View view) {
        Analytics.logEvent("help_forecast_change", null);
        this.controller.dismissDialog();

        Intent _intent = ForecastSettingsIntents.create(null);
        TaskEvents _results = this.controller.host.getActivityResultController();
        _results.settings.addListener(result -> onForecastChanged(result));
        _results.start(this.controller.host, _intent);
    }

    private void onForecastChanged(TaskEvents.SettingsResult _result) {
        this.controller.host.onAfterNativePopupClosed();
        this.controller.weatherRequester.refresh();
    }
}
