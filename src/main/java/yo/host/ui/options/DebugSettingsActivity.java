/*
 * Hosts the Debug settings screen, a preference fragment that mirrors DebugOptions. onStart loads
 * each switch from DebugOptions and hides the build-restricted entries in non-debug builds, then
 * fills the location-service and minimal-hours lists in code. onPause writes the switches and the
 * chosen hour count back and applies the model options. The location-service list saves its choice
 * at once through its own change listener instead of waiting for onPause.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import settings.BasePreferenceFragment;

import screen.BaseScreenActivity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import app.bridge.BuildFlags;

public class DebugSettingsActivity extends BaseScreenActivity {

    public DebugSettingsActivity() {
        super(AppContext.getInstance().getHost(), android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Strings.translate("Debug"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {

        public DebugSettingsFragment() {
        }

        /**
         * Reads every switch even when hidden, so a hidden entry keeps the value loadDebugOptions
         * put into it. The hours value is parsed only when the list exists and has a selection;
         * otherwise the stored hour count stays unchanged.
         */
        private void saveDebugOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
            DebugOptions options = DebugOptions.INSTANCE;
            options.setNanoMonitorVisible(nanoMonitor.isChecked());
            options.setFpsCounterVisible(((SwitchPreferenceCompat) findPreference("fps_counter")).isChecked());
            options.setPanelVisible(((SwitchPreferenceCompat) findPreference("debug_panel")).isChecked());
            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
            DebugOptions.parallax.setPanelVisible(parallaxPanel.isChecked());
            options.setVisibilityVisible(((SwitchPreferenceCompat) findPreference("debug_visibility")).isChecked());
            options.setLandscapesLockingDisabled(((SwitchPreferenceCompat) findPreference("do_not_lock_landscapes")).isChecked());
            options.setSplashAdsDisabled(((SwitchPreferenceCompat) findPreference("disable_splash_ads")).isChecked());
            ListPreference minimalHours = (ListPreference) findPreference("minimal_hours_to_fill_screen");
            if (minimalHours != null && minimalHours.getValue() != null) {
                options.setMinHoursToFillScreen(Integer.parseInt(minimalHours.getValue()));
            }
            YoModel.options.apply();
            YoModel.options.apply();
        }

        /**
         * Visibility of the debug panel, landscape-lock and splash-ads switches follows
         * BuildFlags.debug; the visibility of the other switches is not touched here.
         */
        private void loadDebugOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
            DebugOptions options = DebugOptions.INSTANCE;
            nanoMonitor.setChecked(options.isNanoMonitorVisible());
            ((SwitchPreferenceCompat) findPreference("fps_counter")).setChecked(options.isFpsCounterVisible());
            SwitchPreferenceCompat debugPanel = (SwitchPreferenceCompat) findPreference("debug_panel");
            debugPanel.setVisible(BuildFlags.debug);
            debugPanel.setChecked(options.isPanelVisible());
            ((SwitchPreferenceCompat) findPreference("parallax_panel")).setChecked(DebugOptions.parallax.isPanelVisible());
            ((SwitchPreferenceCompat) findPreference("debug_visibility")).setChecked(options.isVisibilityVisible());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            doNotLockLandscapes.setChecked(options.isLandscapesLockingDisabled());
            doNotLockLandscapes.setVisible(BuildFlags.debug);

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
            disableSplashAds.setChecked(options.isSplashAdsDisabled());
            disableSplashAds.setVisible(BuildFlags.debug);

            setupGeoLocationPreference();
            setupMinimalHours();
        }

        /**
         * Falls back to the app default when no service id has been chosen. The list is shown only
         * in debug builds or on the Huawei store. Its two choices are plain Android and the fused
         * provider that matches the store.
         */
        private void setupGeoLocationPreference() {
            String service = DebugOptions.INSTANCE.getLocationServiceId();
            if (service == null) {
                service = AppContext.defaultLocationServiceId();
            }

            final CustomListPreference geoListPreference = (CustomListPreference) findPreference("geo_location_monitor");

            if (!BuildFlags.debug && !YoModel.store.equals(Store.HUAWEI)) {
                geoListPreference.setVisible(false);
                return;
            }

            ArrayList<String> entries = new ArrayList<>(Collections.singletonList("Pure Android"));
            ArrayList<String> entryValues = new ArrayList<>(Collections.singletonList("pure_android"));
            if (YoModel.store.equals(Store.HUAWEI)) {
                entries.add("Huawei Fused");
                entryValues.add("huawei_fused");
            } else {
                entries.add("Google Fused");
                entryValues.add("google_fused");
            }

            String[] entryArray = entries.toArray(new String[0]);
            String[] entryValueArray = entryValues.toArray(new String[0]);
            geoListPreference.setEntries(entryArray);
            geoListPreference.setEntryValues(entryValueArray);
            geoListPreference.setDialogTitle(Strings.translate("GeoLocation monitor"));

            String finalService = service;
            geoListPreference.setValue(finalService);
            // Saves the new id at once and sets the summary to the matching entry label; for
            // example, choosing pure_android sets the summary to Pure Android. Returning true lets
            // the preference store the value.
            geoListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String service = (String) newValue;
                    DebugOptions.INSTANCE.setLocationServiceId(service);
                    int index = Arrays.asList(geoListPreference.getEntryValues()).indexOf(newValue);
                    if (index != -1) {
                        geoListPreference.setSummary(geoListPreference.getEntries()[index]);
                    }
                    return true;
                }
            });
            // A stored id that matches neither value gives index -1, and the summary is then left
            // unchanged.
            int index = Arrays.asList(geoListPreference.getEntryValues()).indexOf(finalService);
            if (index != -1) {
                geoListPreference.setSummary(geoListPreference.getEntries()[index]);
            }
        }

        /**
         * Offers 19 values from 6 through 24 hours: vals[i] is 6 + i, so i = 0 gives 6 and i = 18
         * gives 24. Entries and values are the same strings, and the current option is selected by
         * its decimal text. In non-debug builds the list is only hidden.
         */
        private void setupMinimalHours() {
            final CustomListPreference minimalHours = (CustomListPreference) findPreference("minimal_hours_to_fill_screen");
            if (!BuildFlags.debug) {
                minimalHours.setVisible(false);
                return;
            }

            String value = DebugOptions.INSTANCE.getMinHoursToFillScreen() + "";

            String[] vals = new String[19];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = 6 + i + "";
            }
            minimalHours.setEntries(vals);
            minimalHours.setEntryValues(vals);
            minimalHours.setDialogTitle(Strings.translate("Minimal hours to fill screen"));
            minimalHours.setValue(value);
        }

        private void setupExtras() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Only inflates the preferences here; values are loaded in onStart so they are
            // refreshed each time the screen returns.
            addPreferencesFromResource(R.xml.debug_settings);
            setupExtras();
        }

        @Override
        public void onPause() {
            // Saved before super.onPause so that leaving the screen keeps the switch states.
            saveDebugOptions();

            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();

            loadDebugOptions();
        }
    }
}
