/*
 * Shows the app's main settings screen, which links to sub-screens and edits a few general options
 * directly. The fragment inflates R.xml.settings, sets localized titles, and marks the navigation
 * rows as not persisted. On each resume it wires up click listeners, decides which rows are
 * visible based on store, billing state and debug mode, and loads the parallax, full screen and
 * sound volume values. On pause it writes them back. A click either opens a sub-screen or finishes
 * with a result code for the caller to act on, and onActivityResult passes some sub-screen results
 * up the same way.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import settings.BasePreferenceFragment;

import screen.BaseScreenActivity;

import core.Logger;

import app.bridge.BuildFlags;

import i18n.Strings;

import billing.SubscriptionUtils;

import units.UnitsSummary;

import app.purchase.PurchaseIntents;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Objects;

import yo.app.R;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.IBillingModel;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseScreenActivity {
    private static final boolean debugBuild = BuildFlags.debug;

    public SettingsActivity() {
        super(AppContext.getInstance().getHost(), android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        // When the lookup gives back the key "Options" unchanged, the English title "Settings" is
        // used instead.
        String title = Strings.get("Options");
        if (title.equals("Options")) title = "Settings";
        setTitle(title);
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the media stream
        // while this screen is shown.
        setVolumeControlStream(3);
    }

    @Override
    protected Fragment doCreateFragment(Bundle bundle) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BasePreferenceFragment {
        /**
         * Looked up once in onResume and kept for the fragment's lifetime.
         */
        private Preference debugPreference;

        /**
         * Accepts every change; the values are read from the preferences in saveSettings instead.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object obj) {
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            // Runs before the titles are set so rows that must be hidden are hidden from the first
            // frame; onResume runs it again.
            updatePreferenceVisibility();

            PreferenceGroup root = (PreferenceScreen) findPreference("root");

            Preference downloadPreference = findPreference("download_new_version");
            downloadPreference.setTitle(Strings.get("Download new version!"));
            downloadPreference.setSummary(Strings.get("You need to update YoWindow"));

            Preference fullVersionPreference = findPreference("get_full_version");
            fullVersionPreference.setTitle(Strings.get("Get Full Version"));
            // Always hidden; updatePreferenceVisibility hides it again and never shows it.
            fullVersionPreference.setVisible(false);

            Preference notificationPreference = findPreference("notification");
            notificationPreference.setTitle(Strings.get("Notifications"));
            notificationPreference.setSummary(Strings.get("Temperature in Status Bar"));
            // Non-persistent rows keep no state of their own in shared preferences; the navigation
            // rows just open other screens, and the switches are filled from the model in
            // loadSettings.
            notificationPreference.setPersistent(false);

            Preference wallpaperPreference = findPreference("wallpaper");
            // Only the word "Wallpaper" is localized; "Android " is prepended as is.
            wallpaperPreference.setTitle("Android " + Strings.get("Wallpaper"));
            wallpaperPreference.setPersistent(false);

            Preference unitsPreference = findPreference("units");
            unitsPreference.setTitle(Strings.get("Units"));
            unitsPreference.setPersistent(false);

            Preference alarmPreference = findPreference("alarm_clock");
            alarmPreference.setTitle(Strings.get("Alarm Clock"));
            alarmPreference.setSummary(Strings.get("Wake up with YoWindow"));
            alarmPreference.setPersistent(false);

            findPreference("sound").setPersistent(false);
            Preference soundCategory = findPreference("sound_category");
            // Fails fast with a NullPointerException if the XML lacks the sound category.
            Objects.requireNonNull(soundCategory);
            soundCategory.setTitle(Strings.get("Sound"));

            findPreference("view").setTitle(Strings.get("View"));
            Preference parallaxPreference = findPreference("parallax_effect");
            parallaxPreference.setTitle(Strings.get("Parallax effect"));
            parallaxPreference.setSummary(Strings.get("An illusion of 3D space when you tilt the device"));
            parallaxPreference.setPersistent(false);
            Preference fullscreenPreference = findPreference("full_screen");
            // The full screen switch may be absent, so it is the only one here that is
            // null-checked.
            if (fullscreenPreference != null) {
                fullscreenPreference.setTitle(Strings.get("Full Screen"));
                fullscreenPreference.setPersistent(false);
            }
            findPreference("more").setTitle(Strings.get("More"));
            Preference advancedPreference = findPreference("advanced");
            advancedPreference.setTitle(Strings.get("Advanced"));
            advancedPreference.setPersistent(false);
            Preference aboutPreference = findPreference("about");
            aboutPreference.setTitle(Strings.get("About"));
            aboutPreference.setPersistent(false);
            Preference ratePreference = findPreference("rate");
            ratePreference.setTitle(Strings.get("Rate YoWindow"));
            ratePreference.setPersistent(false);
            Preference widgetsPreference = findPreference("widgets");
            widgetsPreference.setTitle(Strings.get("Widgets"));
            widgetsPreference.setPersistent(false);
            Preference weatherPreference = findPreference("weather");
            weatherPreference.setTitle(Strings.get("Weather"));
            weatherPreference.setPersistent(false);
            Preference subscriptionSettings = findPreference("subscription_settings");
            subscriptionSettings.setTitle(Strings.get("Subscription"));
            subscriptionSettings.setPersistent(false);
        }

        /**
         * Writes the switches and the volume slider into the model, then applies the options. The
         * slider range is 0 to 100 and maps linearly to a 0 to 1 volume: progress 75 gives 0.75.
         * saveIfChanged runs after the model is updated.
         */
        private void saveSettings() {
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("parallax_effect");
            GeneralOptions.INSTANCE.getParallax().setEnabled(switchPreferenceCompat.isChecked());

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("full_screen");
            if (switchPreferenceCompat != null) {
                GeneralOptions.INSTANCE.setImmersiveMode(switchPreferenceCompat.isChecked());
            }

            SoundPreference sound = (SoundPreference) findPreference("sound");
            SoundOptions.INSTANCE.setVolume((float) sound.getProgress() / 100.0f);
            sound.saveIfChanged();

            YoModel.options.apply();
        }

        /**
         * The reverse of saveSettings: a volume of 0.555 becomes (int) 55.5 = 55, because the cast
         * truncates, so a save straight after a load may round the volume down slightly.
         */
        private void loadSettings() {
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("parallax_effect");
            switchPreferenceCompat.setChecked(GeneralOptions.INSTANCE.getParallax().isEnabled());

            switchPreferenceCompat = (SwitchPreferenceCompat) findPreference("full_screen");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.setChecked(GeneralOptions.INSTANCE.isImmersiveMode());
            }

            ((SoundPreference) findPreference("sound")).setProgress((int) (SoundOptions.INSTANCE.getVolume() * 100f));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Results that arrive before the activity has built its content are ignored, because
            // the fragment's screen is not ready.
            if (!((BaseScreenActivity) getActivity()).isContentCreated()) return;

            // Request codes match onPreferenceClick: 1 is the advanced screen, 3 the wallpaper
            // screen and 4 the weather screen. Codes 8 and 5 from the advanced screen, and 7 from
            // the wallpaper screen, are passed to the caller unchanged. A result of 1 from the
            // weather screen is sent on as 11. Any other combination keeps this screen open.
            if (requestCode == 1) {
                if (resultCode == 8) {
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
                else if (resultCode == 5) {
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
            } else if (requestCode == 3) {
                if (resultCode == 7) {
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
            } else if (requestCode == 4) {
                if (resultCode == 1) {
                    getActivity().setResult(11);
                    getActivity().finish();
                }
            }
        }

        /**
         * Keys are compared case-insensitively. Three rows finish this screen with a result code
         * instead of acting here: 1 for the full version, 9 for a new version and 10 for rating.
         * The sub-screens are opened with FLAG_ACTIVITY_CLEAR_TOP, and only the advanced,
         * wallpaper and weather screens are opened for a result. Unknown keys, such as the "more"
         * and "view" categories that also get this listener, return false so default handling
         * applies.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("get_full_version".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
            } else if ("download_new_version".equalsIgnoreCase(key)) {
                getActivity().setResult(9);
                getActivity().finish();
            } else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                // Tells the wallpaper settings screen that it was opened from inside the app.
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
            } else if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("rate".equalsIgnoreCase(key)) {
                getActivity().setResult(10);
                getActivity().finish();
            } else if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 4);
            } else if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.start(getActivity());
            } else if ("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("widgets".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WidgetSettingsActivity.class);
                startActivity(intent);
            } else if ("subscriptions".equalsIgnoreCase(key)) {
                // Opens the purchase screen with an argument of 0.
                Intent intent = PurchaseIntents.createIntent(getActivity(), 0);
                startActivity(intent);
            } else if ("subscription_settings".equalsIgnoreCase(key)) {
                Intent intent = SubscriptionUtils.createManageIntent(getActivity());
                startActivity(intent);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Saves after the base pause.
            saveSettings();
        }

        @Override
        public void onResume() {
            // Listeners and visibility are set again on every resume, so changes made in
            // sub-screens show up when the user returns.
            super.onResume();

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            findPreference("download_new_version").setOnPreferenceClickListener(this);
            findPreference("get_full_version").setOnPreferenceClickListener(this);

            IBillingModel billingModel = YoModel.INSTANCE.getLicenseManager().billingModel;
            // Without a billing model, neither subscription row gets a listener.
            if(billingModel != null && !billingModel.isUnlockedForPeople()) {
                findPreference("subscriptions").setOnPreferenceClickListener(this);
            }

            if(billingModel != null && billingModel.isUnlimitedSubscribed()) {
                findPreference("subscription_settings").setOnPreferenceClickListener(this);
            }
            updatePreferenceVisibility();

            findPreference("units").setOnPreferenceClickListener(this);
            // Refreshed on each resume so a unit change made in the units screen shows in the
            // summary.
            String summary = UnitsSummary.getSummary();
            findPreference("units").setSummary(summary);

            findPreference("notification").setOnPreferenceClickListener(this);

            Preference preference = findPreference("alarm_clock");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            findPreference("full_screen");

            preference = findPreference("wallpaper");
            if (preference != null) {
                // On the Amazon store the wallpaper row is hidden and gets no listener.
                if (YoModel.store == Store.AMAZON) {
                    preference.setVisible(false);
                } else {
                    preference.setOnPreferenceClickListener(this);
                }
            }

            findPreference("advanced").setOnPreferenceClickListener(this);

            // The debug entry is looked up once and kept, its visibility follows the debug mode
            if (this.debugPreference == null) {
                this.debugPreference = root.findPreference("debug");
                this.debugPreference.setPersistent(false);
            }
            Preference debugPreference = this.debugPreference;
            debugPreference.setOnPreferenceClickListener(this);
            // Re-checked on each resume, so turning debug mode on or off shows or hides the row
            // when the user comes back.
            debugPreference.setVisible(DebugOptions.INSTANCE.isDebugMode());

            String[] keys = new String[]{"more", "view"};
            for (String s : keys) {
                // Both keys must be PreferenceCategory rows, or the cast throws.
                preference = (PreferenceCategory) findPreference(s);
                preference.setOnPreferenceClickListener(this);
                preference.setPersistent(false);
            }
            findPreference("about").setOnPreferenceClickListener(this);
            findPreference("rate").setOnPreferenceClickListener(this);

            Preference widgetSettings = findPreference("widgets");
            if (widgetSettings != null) {
                // As with the wallpaper row, Amazon builds hide the widgets row.
                if (YoModel.store == Store.AMAZON) {
                    widgetSettings.setVisible(false);
                } else {
                    widgetSettings.setOnPreferenceClickListener(this);
                }
            }
            findPreference("weather").setOnPreferenceClickListener(this);

            // Runs last, after all rows are wired, so the switches and slider show the current
            // model values.
            loadSettings();
        }

        /**
         * The download row is only ever hidden here: it stays hidden if no newer release is
         * available or the store is Huawei. The full version and subscriptions rows are always
         * hidden, even though the latter may get a listener. The subscription settings row is the
         * only one whose visibility can turn on.
         */
        private void updatePreferenceVisibility() {
            Logger.info("SettingsActivity.updatePreferenceVisibility(), remoteConfig.isNewReleaseAvailable()=" + YoModel.remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + YoModel.remoteConfig.getReleaseVersionCode());

            // requireNonNull makes a missing XML key fail here, with a clear error, rather than at
            // a later call.
            Preference downloadNewVersionPreference = Objects.requireNonNull(findPreference("download_new_version"));
            if (!YoModel.remoteConfig.isNewReleaseAvailable() || YoModel.store == Store.HUAWEI) {
                downloadNewVersionPreference.setVisible(false);
            }

            Preference get_full_version = Objects.requireNonNull(findPreference("get_full_version"));
            get_full_version.setVisible(false);
            boolean subscribed = SubscriptionUtils.getActiveSubscription() != null;
            BuildFlags buildFlags = BuildFlags.INSTANCE;
            if (YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()) {
                get_full_version.setVisible(false);
            }

            Preference subscription = Objects.requireNonNull(findPreference("subscriptions"));
            IBillingModel billingModel = YoModel.INSTANCE.getLicenseManager().billingModel;
            if(billingModel != null && !billingModel.isUnlockedForPeople()) {
                subscription.setOnPreferenceClickListener(this);
            }
            subscription.setVisible(false);

            Preference subscriptionSettings = Objects.requireNonNull(findPreference("subscription_settings"));
            if(billingModel != null && billingModel.isUnlimitedSubscribed()) {
                subscriptionSettings.setOnPreferenceClickListener(this);
            }
            // Shown only when the license is subscription-powered and an active subscription
            // exists; for example, subscription-powered with no active subscription gives false,
            // and the row is hidden.
            subscriptionSettings.setVisible(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered() && subscribed);
        }
    }
}
