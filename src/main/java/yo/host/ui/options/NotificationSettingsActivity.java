/*
 * Hosts a notification settings screen whose fragment inflates preferences from an XML resource,
 * gives them localized titles and keeps them in step with NotificationOptions. On each start the
 * fragment copies the stored options into its switches and registers itself as their listener, so
 * each click or theme change writes every switch back and applies the model options; pausing does
 * the same. It also checks whether the app may post notifications at all and whether each
 * notification channel is on, showing alert rows and enabling or disabling the matching switches.
 * A permission request on newer Android versions goes through PermissionHelper, whose callback
 * refreshes that status.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import kotlin.Unit;

import app.device.DeviceUtils;

import settings.BasePreferenceFragment;

import screen.BaseScreenActivity;

import permissions.PermissionHelper;

import core.Logger;

import notification.NotificationOptions;

import app.dialog.NotificationPermissionDialog;

import i18n.Strings;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashMap;
import java.util.Map;

import permission.PermissionGrant;

import yo.app.R;
import yo.lib.mp.model.YoModel;

/**
 * The activity does no work of its own; the screen body and title come from the fragment returned
 * by doCreateFragment.
 */
public class NotificationSettingsActivity extends BaseScreenActivity {
    public NotificationSettingsActivity() {
        // Passes the app host and the window's content view id to the base screen activity.
        super(AppContext.getInstance().getHost(), android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        // Intentionally empty; the fragment sets the title in its onStart.
        return;
    }

    @Override
    protected Fragment doCreateFragment(Bundle bundle) {
        return new NotificationSettingsFragment();
    }

    /**
     * All preference keys used here must exist in R.xml.notification_settings, except the ones
     * that are null-checked, which may be removed at runtime depending on the Android version.
     */
    public static class NotificationSettingsFragment extends BasePreferenceFragment {
        /**
         * Maps a notification channel id (passed to DeviceUtils channel checks) to the preference
         * key that channel gates; each value v also has an AlertPreference keyed "alert_" + v. It
         * is a raw Map, so keys and values are cast to String on use.
         */
        private final Map alertKeyMap;
        private PermissionHelper permissionRequester;
        /**
         * Receives the outcome of the POST_NOTIFICATIONS request made in
         * requestNotificationPermission.
         */
        private PermissionGrant permissionCallback;
        /**
         * True below API 29; it controls whether the "view" category and the "theme" list are
         * visible.
         */
        private boolean legacyNotifications;

        public NotificationSettingsFragment() {
            HashMap<String, String> hashMap = new HashMap();
            this.alertKeyMap = hashMap;
            this.permissionRequester = new PermissionHelper(this);
            this.permissionCallback = new PermissionGrant() {
                @Override
                public void onResult(int[] iArr) {
                    // Only the first result is read, because exactly one permission is requested.
                    int resultCode = iArr[0];
                    Logger.info("onPostNotificationPermissionCallback(), resultCode=" + resultCode);
                    // Status is refreshed and the controller notified whatever the outcome, so the
                    // alert rows and switches match the new permission state.
                    updateNotificationStatus();
                    AppContext.getInstance().getNotificationController().onPermissionGranted();
                    // -1 is PackageManager.PERMISSION_DENIED; on denial a dialog is shown instead
                    // of leaving the user at a silently disabled screen.
                    if (resultCode == -1) {
                        NotificationSettingsFragment.this.showPermissionDialog();
                    }
                }
            };
            // Example: the "warnings" channel gates the "umbrella" switch, and its alert row is
            // "alert_umbrella".
            hashMap.put("landscapes", "enable_landscape_notification");
            hashMap.put("temperature_notification", "temperature_leap");
            hashMap.put("warnings", "umbrella");
            hashMap.put("prima", "show");
            // 29 is Android 10.
            boolean isPreQ = Build.VERSION.SDK_INT < 29;
            this.legacyNotifications = isPreQ;
        }

        /**
         * Copies every switch state into NotificationOptions and then calls
         * YoModel.options.apply(). The "show" switch is cast without a null check, so it must
         * always be present; the other switches are optional because onCreatePreferences may
         * remove some of them. The controller is told about the change right after the ongoing
         * flag is written, before the remaining fields are updated.
         */
        private void applyOptions() {
            NotificationOptions.setOngoingNotificationEnabled(((SwitchPreferenceCompat) findPreference("show")).isChecked());
            AppContext.getInstance().getNotificationController().onOptionsChanged();

            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (preference != null) {
                NotificationOptions.setOnLockScreenEnabled(preference.isChecked());
            }
            preference = (SwitchPreferenceCompat) findPreference("umbrella");
            if (preference != null) {
                NotificationOptions.rainOptions.setEnabled(preference.isChecked());
            }
            preference = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (preference != null) {
                NotificationOptions.temperatureLeapOptions.setEnabled(preference.isChecked());
            }
            preference = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                NotificationOptions.temperatureOptions.setEnabled(preference.isChecked());
            }
            preference = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (preference != null) {
                NotificationOptions.setForecastEnabled(preference.isChecked());
            }
            preference = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (preference != null) {
                NotificationOptions.setLandscapeNotificationsEnabled(preference.isChecked());
            }

            // The theme is only overwritten when the list has a value, so an unset list keeps the
            // stored theme.
            ListPreference listPreference = (ListPreference) findPreference("theme");
            if (listPreference != null && listPreference.getValue() != null) {
                NotificationOptions.theme = listPreference.getValue();
            }
            YoModel.options.apply();
        }

        /**
         * Works in two levels. If app notifications are off as a whole, it shows the
         * "notifications_disabled" banner, disables every gated switch and the sub-options, and
         * returns. Otherwise it checks each channel and overrides the enabled state per switch.
         * Example: when only the "prima" channel is off, "alert_show" becomes visible, "show" is
         * disabled and so are its three sub-options.
         */
        private void updateNotificationStatus() {
            boolean enabled = DeviceUtils.isNotificationsEnabled(getActivity());

            AlertPreference alertPreference = (AlertPreference) findPreference("notifications_disabled");
            alertPreference.setVisible(!enabled);
            if (!enabled) {
                alertPreference.setTitleText(Strings.get("Notifications disabled"));
                alertPreference.setButtonText(Strings.format("Open {0}", Strings.get("Notification Settings")));
                // API 33 (Android 13) added a runtime notification permission, so the button asks
                // to enable notifications instead of pointing to the system settings.
                if (Build.VERSION.SDK_INT >= 33) {
                    alertPreference.setButtonText(Strings.get("Enable notifications"));
                }
                // Both click actions call helpers that return Unit, matching the lambda type that
                // clickAction expects.
                alertPreference.clickAction = () -> requestNotificationPermission();
            }

            // There is no null check here, so all four mapped keys must exist in the XML.
            for (Object str : alertKeyMap.values()) {
                findPreference((String) str).setEnabled(enabled);
            }

            setSubPreferencesEnabled(enabled);

            if (!enabled) return;

            for (Object key : alertKeyMap.keySet()) {
                // When a channel is on, its alert row is hidden and no click action is set; the
                // row keeps any earlier action, but the row is not visible.
                boolean channelEnabled = DeviceUtils.isChannelEnabled(getActivity(), (String) key);
                String pref = (String) alertKeyMap.get(key);
                AlertPreference alert = (AlertPreference) findPreference("alert_" + pref);
                alert.setVisible(!channelEnabled);
                if (!channelEnabled) {
                    alert.clickAction = () -> openChannelSettings((String) key);
                }
                findPreference(pref).setEnabled(channelEnabled);

                // The ongoing notification switch also governs its sub-options, so they follow its
                // channel state.
                if (pref.equals("show")) {
                    setSubPreferencesEnabled(channelEnabled);
                }
            }
        }

        /**
         * Resets all alert rows to hidden before loading values; the updateNotificationStatus call
         * that runs after this in onStart shows them again where needed. Each switch is loaded
         * from NotificationOptions and gets this fragment as its click listener, which routes
         * toggles to onPreferenceClick. The theme list uses a change listener instead, because its
         * new value arrives through onPreferenceChange.
         */
        private void loadPreferenceValues() {
            ((AlertPreference) findPreference("notifications_disabled")).setVisible(false);

            for (Object pref : alertKeyMap.values()) {
                AlertPreference alertPreference = (AlertPreference) findPreference("alert_" + ((String) pref));

                alertPreference.setVisible(false);
                alertPreference.setTitleText(Strings.get("Notification disabled"));
            }

            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("show");
            switchPreferenceCompat.setChecked(NotificationOptions.isOngoingNotificationEnabled());
            switchPreferenceCompat.setOnPreferenceClickListener(this);

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.isOnLockScreenEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.temperatureOptions.isEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.isForecastEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("umbrella");

            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.rainOptions.isEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("temperature_leap");

            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.temperatureLeapOptions.isEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }

            ListPreference listPreference = (ListPreference) findPreference("theme");
            if (listPreference != null) {
                listPreference.setValue(NotificationOptions.theme);
                listPreference.setOnPreferenceChangeListener(this);
                // The summary shows the label of the selected entry, using the labels set in
                // setupThemePreference.
                listPreference.setSummary(listPreference.getEntry());
            }

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(NotificationOptions.isLandscapeNotificationsEnabled());
                switchPreferenceCompat.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Localized display labels; a ListPreference needs as many entries as entry values, in
         * matching order.
         */
        private CharSequence[] themeEntries() {
            return new CharSequence[]{
                    Strings.get("Default"),
                    Strings.get("Day"),
                    Strings.get("Night")};
        }

        /**
         * On API 33+ this asks for POST_NOTIFICATIONS with request code 1, and the result reaches
         * permissionCallback through onRequestPermissionsResult. On older versions there is
         * nothing to request at runtime, so the system notification settings are opened. It
         * returns null as Unit.
         */
        private Unit requestNotificationPermission() {
            if (Build.VERSION.SDK_INT >= 33) {
                this.permissionRequester.requestPermissions(1, new String[]{"android.permission.POST_NOTIFICATIONS"}, this.permissionCallback);
            } else {
                DeviceUtils.openNotificationSettings(getActivity());
            }
            return null;
        }

        private Unit openChannelSettings(String str) {
            DeviceUtils.openChannelSettings(getActivity(), str);
            return null;
        }

        /**
         * These three options only make sense while the ongoing notification is allowed. The null
         * check is needed because onCreatePreferences removes "show_on_lock_screen" below API 21
         * and "show_temperature_in_status_bar" on API 26+.
         */
        private void setSubPreferencesEnabled(boolean enabled) {
            String[] keys = {"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
            for (String s : keys) {
                Preference preference = findPreference(s);
                if (preference != null) {
                    preference.setEnabled(enabled);
                }
            }
        }

        private void setupThemePreference() {
            ListPreference listPreference = (ListPreference) findPreference("theme");
            listPreference.setTitle(Strings.get("Theme"));
            listPreference.setEntries(themeEntries());
            listPreference.setDialogTitle(Strings.get("Theme"));
            // The default is the theme stored when the screen is built, not a fixed value.
            listPreference.setDefaultValue(NotificationOptions.theme);
            listPreference.setVisible(this.legacyNotifications);
        }

        private void showPermissionDialog() {
            // requireActivity throws if the fragment is no longer attached when the permission
            // result arrives.
            new NotificationPermissionDialog(requireActivity()).show();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // The XML must be inflated before any findPreference call. updateNotificationStatus
            // runs straight after it, so the enabled states are set even before the titles.
            addPreferencesFromResource(R.xml.notification_settings);
            updateNotificationStatus();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference = findPreference("show");
            preference.setTitle(Strings.get("Ongoing notification"));
            // 26 is Android 8.0.
            if (Build.VERSION.SDK_INT >= 26) {
                preference.setSummary(Strings.get("Temperature in Status Bar"));
            }
            preference = findPreference("show_forecast");
            preference.setTitle(Strings.get("Weather forecast"));
            if (YoModel.INSTANCE.getLicenseManager().isFree()) {
                preference.setSummary(Strings.get("Available in Full Version"));
            }

            preference = findPreference("show_on_lock_screen");
            preference.setTitle(Strings.get("Show on Lock Screen"));
            if (Build.VERSION.SDK_INT < 21) {
                // After removal, findPreference returns null for this key, which is why
                // applyOptions, loadPreferenceValues and setSubPreferencesEnabled null-check it.
                root.removePreference(preference);
            }

            preference = findPreference("show_temperature_in_status_bar");
            preference.setTitle(Strings.get("Temperature in Status Bar"));
            preference.setSummary(Strings.get("Show temperature for \"Home\" location"));
            if (Build.VERSION.SDK_INT >= 26) {
                // Removed through its actual parent, since it may sit inside a category rather
                // than directly under root.
                preference.getParent().removePreference(preference);
            }

            preference = findPreference("warnings");
            preference.setTitle(Strings.get("Warnings"));

            preference = findPreference("umbrella");
            preference.setTitle(Strings.get("Umbrella reminder"));
            preference.setSummary(Strings.get("Rain warning in the morning"));

            preference = findPreference("temperature_leap");
            preference.setTitle(Strings.get("Sudden warming or cooling"));

            preference = findPreference("enable_landscape_notification");
            preference.setTitle(Strings.get("New landscapes added"));

            preference = findPreference("view");
            preference.setTitle(Strings.get("View"));
            preference.setVisible(this.legacyNotifications);

            setupThemePreference();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object obj) {
            // Only the theme list registers this listener. Its value is set explicitly so
            // applyOptions reads the new value, and not the old one, before the change is stored.
            // Returning true lets the change stand.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue((String) obj);
                listPreference.setSummary(listPreference.getEntry());
                applyOptions();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("show".equalsIgnoreCase(preference.getKey())) {
                boolean enabled = ((SwitchPreferenceCompat) preference).isChecked();
                // Turning the ongoing notification off greys out its sub-options straight away,
                // without waiting for the next status refresh.
                setSubPreferencesEnabled(enabled);
            }
            applyOptions();
            return true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The helper is released and cleared, so no permission result can be handled after
            // this point.
            this.permissionRequester.dispose();
            this.permissionRequester = null;
        }

        @Override
        public void onPause() {
            // Saves before the base pause, so edits are kept even if the screen never comes back.
            applyOptions();
            super.onPause();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, strArr, grantResults);
            // Only results for requests that this helper started are passed on; it then calls
            // permissionCallback.
            if (!this.permissionRequester.isRequestPending(requestCode)) return;

            this.permissionRequester.handleResult(requestCode, strArr, grantResults);
        }

        @Override
        public void onStart() {
            super.onStart();
            getActivity().setTitle(Strings.get("Notifications"));
            // The order matters: loading hides every alert row, then the status check shows the
            // needed ones again. Doing this on each start picks up changes the user made in the
            // system settings before coming back.
            loadPreferenceValues();
            updateNotificationStatus();
        }
    }
}
