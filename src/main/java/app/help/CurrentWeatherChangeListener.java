/*
 * Handles the Change button on the current-weather help page. It logs an analytics event,
 * dismisses the controller's dialog, and opens the current-weather settings screen with station
 * settings turned off, through the host's activity-result controller. When that screen reports a
 * settings result, the host is told the native popup closed and the current-weather updater is
 * refreshed.
 */
package app.help;

import android.content.Intent;
import android.view.View;

import app.bridge.Analytics;

import tasks.TaskEvents;

import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

class CurrentWeatherChangeListener implements View.OnClickListener {
    final HelpController controller;

    CurrentWeatherChangeListener(HelpController inHelpController) {
        this.controller = inHelpController;
    }

    @Override
    public void onClick(View view) {
        Analytics.logEvent("help_current_change", null);
        this.controller.dismissDialog();

        // Open settings
        Intent _intent = new Intent(this.controller.host.getContext(), CurrentWeatherSettingsActivity.class);
        _intent.putExtra("allow_station_settings", false);

        TaskEvents _results = this.controller.host.getActivityResultController();
        _results.settings.addListener(result -> onWeatherChanged(result));
        _results.start(this.controller.host, _intent);
    }

    private void onWeatherChanged(TaskEvents.SettingsResult _result) {
        this.controller.host.onAfterNativePopupClosed();
        this.controller.weatherRequester.refresh();
    }
}
