/*
 * Shows the weather settings screen as a view over WeatherSettingsViewModel. doCreate subscribes
 * listeners to the view model's property, switch, report button and navigation sources and sets
 * its dialog handlers before starting it. Each event redraws one view or opens another screen,
 * while clicks and dialog answers go back to view model methods. Results from opened screens reach
 * onSettingsResult by request code, and are held back when they arrive before doCreate has run.
 * doDestroy removes the listeners and disposes the view model.
 */
package yo.host.ui.options;

import app.ui.list.LocationSummary;

import app.host.startup.AppContext;

import screen.BaseScreenActivity;

import weathersettings.PropertyEvent;
import weathersettings.WeatherSettingsViewModel;

import kotlin.Unit;

import ui.ViewUtils;

import core.Logger;

import i18n.Strings;


import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import rs.lib.mp.event.EventListener;

import stations.StationUtils;

import events.ActionEvent;
import events.DialogEvent;
import events.LoadingState;

import intents.ActivityIntents;

import yo.app.AppResources;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.view.PropertyView;
import yo.lib.view.YoSwitch;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class WeatherSettingsActivity extends BaseScreenActivity {
    /**
     * Set as the first step of doCreate; before that, activity results are stored instead of being
     * sent to the view model.
     */
    private boolean contentReady = false;
    /**
     * Request code of a result that arrived before doCreate, or -1 for none; only the latest such
     * code is kept.
     */
    private int pendingRequestCode = -1;
    /**
     * Each listener is held in a field so the same object added in doCreate can be removed in
     * doDestroy; propertyListener and switchListener each serve three sources.
     */
    private final EventListener propertyListener = event -> updateProperty((PropertyEvent) event);
    private final EventListener reportListener = event -> updateReportButton((LoadingState) event);
    private final EventListener switchListener = event -> updateSwitch((LoadingState) event);
    private final EventListener navigationListener = event -> onActionEvent((ActionEvent) event);
    private WeatherSettingsViewModel viewModel;

    /**
     * Dismissing the cancel dialog without a button is treated the same as No.
     */
    private void onCancelDismiss(DialogInterface dialogInterface) {
        this.viewModel.onCancelDeclined();
    }

    private void onCancelNo(DialogInterface dialogInterface, int i) {
        this.viewModel.onCancelDeclined();
    }

    private void onCancelYes(DialogInterface dialogInterface, int i) {
        this.viewModel.onCancelAccepted();
    }

    private void onConfirmCancel(DialogInterface dialogInterface) {
        this.viewModel.onConfirmDeclined();
    }

    private void onConfirmNo(DialogInterface dialogInterface, int i) {
        this.viewModel.onConfirmDeclined();
    }

    private void onConfirmYes(DialogInterface dialogInterface, int i) {
        this.viewModel.onConfirmAccepted();
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    private void onPropertyClicked(PropertyEvent propertyEvent, View view) {
        // Only the event's id is sent, and the view model decides what the click does, such as
        // emitting an openScreen event.
        this.viewModel.onPropertyClick(propertyEvent.id);
    }

    private void onReportClicked(View view) {
        finishWithResult();
    }

    private Unit showCancelDialogEvent(DialogEvent dialogEvent) {
        showCancelDialog(dialogEvent.message);
        // Returns null to fit the handler's Kotlin Unit result type.
        return null;
    }

    private Unit showConfirmDialogEvent(DialogEvent dialogEvent) {
        showConfirmDialog(dialogEvent.message);
        return null;
    }

    private void updateProperty(PropertyEvent propertyEvent) {
        Logger.log("WeatherSettingsActivity", "updateProperty: %d", propertyEvent.id);
        // getPropertyViewId picks the view from the event id, so an id outside 0 to 5 throws
        // there.
        PropertyView propertyView = (PropertyView) findViewById(getPropertyViewId(propertyEvent.id));
        propertyView.setTitle(propertyEvent.title);
        propertyView.setSummary(getPropertySummary(propertyEvent));
        propertyView.getSummary().setMaxLines(3);
        ViewUtils.setVisible(propertyView, propertyEvent.isVisible);
        // The listener is replaced on each update, so a click reports the latest event for this
        // view.
        propertyView.setOnClickListener(view -> onPropertyClicked(propertyEvent, view));
    }

    private void onActionEvent(ActionEvent actionEvent) {
        Intent intent;
        int requestCode = actionEvent.requestCode;
        // Request code 1 or 2 opens CurrentWeatherSettingsActivity and 3 opens
        // LocationWeatherSettingsActivity; the same code comes back in onActivityResult and is
        // passed on through setPage.
        if (requestCode != 1) {
            if (requestCode == 2) {
                intent = new Intent(this, CurrentWeatherSettingsActivity.class);
            } else if (requestCode != 3) {
                intent = null;
            } else {
                intent = new Intent(this, LocationWeatherSettingsActivity.class);
            }
        } else {
            // with the location id when the choice replaces the location's weather station
            intent = new Intent(this, CurrentWeatherSettingsActivity.class).putExtra(ActivityIntents.EXTRA_LOCATION_ID, actionEvent.uri);
        }
        startActivityForResult(intent, actionEvent.requestCode);
    }

    private void updateSwitch(LoadingState loadingState) {
        YoSwitch yoSwitch = (YoSwitch) findViewById(getPropertyViewId(loadingState.id));
        // The listener is cleared while the state is applied, and onSwitchChanged also ignores
        // changes that no press caused.
        yoSwitch.setOnCheckedChangeListener(null);
        yoSwitch.setText(loadingState.text);
        yoSwitch.setEnabled(loadingState.enabled);
        yoSwitch.setOnCheckedChangeListener(null);
        // The checked state is the inverse of enabled, so an enabled state shows as unchecked.
        yoSwitch.setChecked(!loadingState.enabled);
        // The new listener captures this state, which onSwitchChanged hands back to the view
        // model.
        yoSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onSwitchChanged(loadingState, compoundButton, isChecked));
    }

    private void updateReportButton(LoadingState loadingState) {
        Button button = (Button) findViewById(AppResources.id.report_weather_button);
        button.setText(loadingState.text);
        button.setEnabled(loadingState.enabled);
        ViewUtils.setVisible(button, loadingState.visible);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WeatherSettingsActivity.this.onReportClicked(view);
            }
        });
    }

    private CharSequence getPropertySummary(PropertyEvent propertyEvent) {
        LocationInfo locationInfo = this.viewModel.getLocationInfo();
        int propertyId = propertyEvent.id;
        // Id 5 shows the location's source summary, and id 0 shows the formatted station when the
        // location has station info, else the event's summary; every other id uses the event's
        // summary.
        if (propertyId != 5) {
            return propertyId == 0 ? this.viewModel.getLocationInfo().getStationInfo() == null ? propertyEvent.summary : StationUtils.format(this.viewModel.getLocationInfo().getStationInfo()) : propertyEvent.summary;
        }
        LocationSummary locationSummary = new LocationSummary(locationInfo);
        return locationSummary.buildSourceSummary();
    }

    /**
     * Maps property ids to views: 0 current provider, 1 forecast provider, 2 water temperature, 3
     * UV index, 4 rain chance, 5 location provider; any other id throws.
     */
    private int getPropertyViewId(int i) {
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            if (i == 5) {
                                return AppResources.id.location_provider_property;
                            }
                            throw new IllegalArgumentException("Unknown id " + i);
                        }
                        return AppResources.id.show_rain_chance;
                    }
                    return AppResources.id.show_uv_index;
                }
                return AppResources.id.show_water_temperature;
            }
            return AppResources.id.forecast_provider_property;
        }
        return AppResources.id.current_provider_property;
    }

    private void showCancelDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Strings.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                WeatherSettingsActivity.this.onCancelYes(dialogInterface, i);
            }
        });
        builder.setNegativeButton(Strings.translate("No"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                WeatherSettingsActivity.this.onCancelNo(dialogInterface, i);
            }
        });
        AlertDialog dialog = builder.create();
        // Yes accepts, while No and cancelling with back or a tap outside both decline, so each
        // way of leaving the dialog reaches the view model.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                WeatherSettingsActivity.this.onCancelDismiss(dialogInterface);
            }
        });
        dialog.show();
    }

    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Strings.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                WeatherSettingsActivity.this.onConfirmYes(dialogInterface, i);
            }
        });
        builder.setNegativeButton(Strings.translate("No"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                WeatherSettingsActivity.this.onConfirmNo(dialogInterface, i);
            }
        });
        // Cancelling is set on the builder here, and like No it reports a decline.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                WeatherSettingsActivity.this.onConfirmCancel(dialogInterface);
            }
        });
        builder.create().show();
    }

    private void setPage(int i) {
        // The request code of the finished screen is passed to the view model as the page.
        this.viewModel.onSettingsResult(i);
    }

    private void finishWithResult() {
        // Result code 1 is set for the opening screen before this one finishes.
        setResult(1);
        finish();
    }

    private void onSwitchChanged(LoadingState loadingState, CompoundButton compoundButton, boolean isChecked) {
        // Only changes made by a press reach the view model; changes set in code, as in
        // updateSwitch, are skipped.
        if (!compoundButton.isPressed()) {
            return;
        }
        this.viewModel.onSwitchChanged(isChecked, loadingState);
    }

    public WeatherSettingsActivity() {
        super(AppContext.getInstance().getHost());
    }

    @Override
    protected void doCreate(Bundle bundle) {
        this.contentReady = true;
        setContentView(AppResources.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(AppResources.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WeatherSettingsActivity.this.onNavigationClicked(view);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.translate("Weather"));
        this.viewModel = new ViewModelProvider(this).get(WeatherSettingsViewModel.class);
        this.viewModel.currentProviderProperty.add(this.propertyListener);
        this.viewModel.forecastProviderProperty.add(this.propertyListener);
        this.viewModel.openScreen.add(this.navigationListener);
        this.viewModel.reportButton.add(this.reportListener);
        this.viewModel.waterTemperatureSwitch.add(this.switchListener);
        this.viewModel.uvIndexSwitch.add(this.switchListener);
        this.viewModel.rainChanceSwitch.add(this.switchListener);
        this.viewModel.locationProviderProperty.add(this.propertyListener);
        this.viewModel.cancelDialogHandler = event -> showCancelDialogEvent(event);
        this.viewModel.confirmDialogHandler = event -> showConfirmDialogEvent(event);
        // Listeners and dialog handlers are attached before start, so events emitted during start
        // find them in place.
        this.viewModel.start();
        int i = this.pendingRequestCode;
        // A result stored before the content existed is replayed now that the view model has
        // started.
        if (i != -1) {
            setPage(i);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result goes to the view model only once the content is created; before doCreate it is
        // stored, and after doCreate without created content it is ignored.
        if (isContentCreated() || !this.contentReady) {
            // A result that arrives before the content is created is replayed from doCreate
            if (!this.contentReady) {
                this.pendingRequestCode = requestCode;
            } else {
                setPage(requestCode);
            }
        }
    }

    @Override
    protected void doDestroy() {
        this.viewModel.currentProviderProperty.remove(this.propertyListener);
        this.viewModel.forecastProviderProperty.remove(this.propertyListener);
        this.viewModel.locationProviderProperty.remove(this.propertyListener);
        this.viewModel.waterTemperatureSwitch.remove(this.switchListener);
        this.viewModel.uvIndexSwitch.remove(this.switchListener);
        this.viewModel.rainChanceSwitch.remove(this.switchListener);
        this.viewModel.openScreen.remove(this.navigationListener);
        this.viewModel.reportButton.remove(this.reportListener);
        // Each listener added in doCreate is removed before the view model is disposed.
        this.viewModel.dispose();
        super.doDestroy();
    }
}
