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
        super(AppContext.getInstance().controller, android.R.id.content);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setTitle(Strings.translate("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {

        public DebugSettingsFragment() {
        }

        private void saveDebugOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) d("nano_monitor");
            DebugOptions options = DebugOptions.INSTANCE;
            options.setNanoMonitorVisible(nanoMonitor.J0());
            options.setFpsCounterVisible(((SwitchPreferenceCompat) d("fps_counter")).J0());
            options.setPanelVisible(((SwitchPreferenceCompat) d("debug_panel")).J0());
            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) d("parallax_panel");
            DebugOptions.parallax.setPanelVisible(parallaxPanel.J0());
            options.setVisibilityVisible(((SwitchPreferenceCompat) d("debug_visibility")).J0());
            options.setLandscapesLockingDisabled(((SwitchPreferenceCompat) d("do_not_lock_landscapes")).J0());
            options.setSplashAdsDisabled(((SwitchPreferenceCompat) d("disable_splash_ads")).J0());
            ListPreference minimalHours = (ListPreference) d("minimal_hours_to_fill_screen");
            // The value is parsed only when an entry is selected; the list holds only integers 6
            // to 24.
            if (minimalHours != null && minimalHours.V0() != null) {
                options.setMinHoursToFillScreen(Integer.parseInt(minimalHours.V0()));
            }
            YoModel.options.apply();
            YoModel.options.apply();
        }

        private void loadDebugOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) d("nano_monitor");
            DebugOptions options = DebugOptions.INSTANCE;
            nanoMonitor.K0(options.isNanoMonitorVisible());
            ((SwitchPreferenceCompat) d("fps_counter")).K0(options.isFpsCounterVisible());
            SwitchPreferenceCompat debugPanel = (SwitchPreferenceCompat) d("debug_panel");
            // The debug panel, landscape lock and splash-ads switches are enabled only in debug
            // builds.
            debugPanel.D0(BuildFlags.debug);
            debugPanel.K0(options.isPanelVisible());
            ((SwitchPreferenceCompat) d("parallax_panel")).K0(DebugOptions.parallax.isPanelVisible());
            ((SwitchPreferenceCompat) d("debug_visibility")).K0(options.isVisibilityVisible());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) d("do_not_lock_landscapes");
            doNotLockLandscapes.K0(options.isLandscapesLockingDisabled());
            doNotLockLandscapes.D0(BuildFlags.debug);

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) d("disable_splash_ads");
            disableSplashAds.K0(options.isSplashAdsDisabled());
            disableSplashAds.D0(BuildFlags.debug);

            setupGeoLocationPreference();
            setupMinimalHours();
        }

        private void setupGeoLocationPreference() {
            String service = DebugOptions.INSTANCE.getLocationServiceId();
            // With no stored service, the app default id is shown as the selection.
            if (service == null) {
                service = AppContext.getDefaultLocationServiceId();
            }

            final CustomListPreference geoListPreference = (CustomListPreference) d("geo_location_monitor");

            // In non-debug builds the monitor choice is offered only on the Huawei store;
            // otherwise it is disabled.
            if (!BuildFlags.debug && !YoModel.store.equals(Store.HUAWEI)) {
                geoListPreference.D0(false);
                return;
            }

            ArrayList<String> entries = new ArrayList<>(Collections.singletonList("Pure Android"));
            ArrayList<String> entryValues = new ArrayList<>(Collections.singletonList("pure_android"));
            // The second option depends on the store: Huawei fused on Huawei, Google fused
            // elsewhere.
            if (YoModel.store.equals(Store.HUAWEI)) {
                entries.add("Huawei Fused");
                entryValues.add("huawei_fused");
            } else {
                entries.add("Google Fused");
                entryValues.add("google_fused");
            }

            String[] entryArray = entries.toArray(new String[0]);
            String[] entryValueArray = entryValues.toArray(new String[0]);
            geoListPreference.X0(entryArray);
            geoListPreference.Y0(entryValueArray);
            geoListPreference.P0(Strings.translate("GeoLocation monitor"));

            String finalService = service;
            geoListPreference.Z0(finalService);
            geoListPreference.w0(new Preference.d_2() {
                @Override
                public boolean j(Preference preference, Object newValue) {
                    String service = (String) newValue;
                    DebugOptions.INSTANCE.setLocationServiceId(service);
                    // The summary is set by hand because the custom list suppresses automatic
                    // summaries; an unknown value leaves it unchanged.
                    int index = Arrays.asList(geoListPreference.U0()).indexOf(newValue);
                    if (index != -1) {
                        geoListPreference.z0(geoListPreference.S0()[index]);
                    }
                    return true;
                }
            });
            // Shows the current selection's label once at setup; an id not in the list leaves the
            // summary unset.
            int index = Arrays.asList(geoListPreference.U0()).indexOf(finalService);
            if (index != -1) {
                geoListPreference.z0(geoListPreference.S0()[index]);
            }
        }

        private void setupMinimalHours() {
            final CustomListPreference minimalHours = (CustomListPreference) d("minimal_hours_to_fill_screen");
            if (!BuildFlags.debug) {
                minimalHours.D0(false);
                return;
            }

            String value = DebugOptions.INSTANCE.getMinHoursToFillScreen() + "";

            // Nineteen values, 6 through 24: for i = 18, 6 + 18 = 24.
            String[] vals = new String[19];
            for (int i = 0; i < vals.length; i++) {
                // Addition runs before string concatenation left to right, so "6" + i is never
                // produced.
                vals[i] = 6 + i + "";
            }
            minimalHours.X0(vals);
            minimalHours.Y0(vals);
            minimalHours.P0(Strings.translate("Minimal hours to fill screen"));
            // A stored value outside 6 to 24 matches no entry.
            minimalHours.Z0(value);
        }

        private void setupExtras() {
        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            v(R.xml.debug_settings);
            setupExtras();
        }

        @Override
        public void onPause() {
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
