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
        super(AppContext.getInstance().host, android.R.id.content);
    }

    @Override
    protected void onCreateScreen(Bundle bundle) {
        String title = Strings.get("Options");
        // When no translation exists the title falls back to "Settings".
        if (title.equals("Options")) title = "Settings";
        setTitle(title);
        // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new SettingsFragment();
    }

    /**
     * Main settings list. Most entries either open a sub-screen or finish with a result code for
     * the calling activity to handle.
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        private Preference debugPreference;

        @Override
        public boolean j(Preference preference, Object obj) {
            return true;
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            v(R.xml.settings);

            // Runs before the titles are set, so visibility reflects the remote config and license
            // as soon as the screen is inflated.
            updatePreferenceVisibility();

            PreferenceGroup root = (PreferenceScreen) d("root");

            Preference downloadPreference = d("download_new_version");
            downloadPreference.C0(Strings.get("Download new version!"));
            downloadPreference.z0(Strings.get("You need to update YoWindow"));

            Preference fullVersionPreference = d("get_full_version");
            fullVersionPreference.C0(Strings.get("Get Full Version"));
            fullVersionPreference.D0(false);

            Preference notificationPreference = d("notification");
            notificationPreference.C0(Strings.get("Notifications"));
            notificationPreference.z0(Strings.get("Temperature in Status Bar"));
            notificationPreference.r0(false);

            Preference wallpaperPreference = d("wallpaper");
            wallpaperPreference.C0("Android " + Strings.get("Wallpaper"));
            wallpaperPreference.r0(false);

            Preference unitsPreference = d("units");
            unitsPreference.C0(Strings.get("Units"));
            unitsPreference.r0(false);

            Preference alarmPreference = d("alarm_clock");
            alarmPreference.C0(Strings.get("Alarm Clock"));
            alarmPreference.z0(Strings.get("Wake up with YoWindow"));
            alarmPreference.r0(false);

            d("sound").r0(false);
            Preference soundCategory = d("sound_category");
            Objects.requireNonNull(soundCategory);
            soundCategory.C0(Strings.get("Sound"));

            d("view").C0(Strings.get("View"));
            Preference parallaxPreference = d("parallax_effect");
            parallaxPreference.C0(Strings.get("Parallax effect"));
            parallaxPreference.z0(Strings.get("An illusion of 3D space when you tilt the device"));
            parallaxPreference.r0(false);
            Preference fullscreenPreference = d("full_screen");
            if (fullscreenPreference != null) {
                fullscreenPreference.C0(Strings.get("Full Screen"));
                fullscreenPreference.r0(false);
            }
            d("more").C0(Strings.get("More"));
            Preference advancedPreference = d("advanced");
            advancedPreference.C0(Strings.get("Advanced"));
            advancedPreference.r0(false);
            Preference aboutPreference = d("about");
            aboutPreference.C0(Strings.get("About"));
            aboutPreference.r0(false);
            Preference ratePreference = d("rate");
            ratePreference.C0(Strings.get("Rate YoWindow"));
            ratePreference.r0(false);
            Preference widgetsPreference = d("widgets");
            widgetsPreference.C0(Strings.get("Widgets"));
            widgetsPreference.r0(false);
            Preference weatherPreference = d("weather");
            weatherPreference.C0(Strings.get("Weather"));
            weatherPreference.r0(false);
            Preference subscriptionSettings = d("subscription_settings");
            subscriptionSettings.C0(Strings.get("Subscription"));
            subscriptionSettings.r0(false);
        }

        /**
         * Volume is held as 0..100 in the preference and 0..1 in SoundOptions; for example 75
         * becomes 0.75.
         */
        private void saveSettings() {
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) d("parallax_effect");
            GeneralOptions.INSTANCE.getParallax().setEnabled(switchPreferenceCompat.J0());

            switchPreferenceCompat = (SwitchPreferenceCompat) d("full_screen");
            if (switchPreferenceCompat != null) {
                GeneralOptions.INSTANCE.setImmersiveMode(switchPreferenceCompat.J0());
            }

            SoundPreference sound = (SoundPreference) d("sound");
            SoundOptions.INSTANCE.setVolume((float) sound.getVolume() / 100.0f);
            // Releases the sound preference's player after the volume is read.
            sound.release();

            YoModel.options.apply();
        }

        /**
         * A volume of 0.5 becomes 50; the cast truncates, so 0.456 becomes 45.
         */
        private void loadSettings() {
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) d("parallax_effect");
            switchPreferenceCompat.K0(GeneralOptions.INSTANCE.getParallax().isEnabled());

            switchPreferenceCompat = (SwitchPreferenceCompat) d("full_screen");
            if (switchPreferenceCompat != null) {
                switchPreferenceCompat.K0(GeneralOptions.INSTANCE.isImmersiveMode());
            }

            ((SoundPreference) d("sound")).setVolume((int) (SoundOptions.INSTANCE.getVolume() * 100f));
        }

        /**
         * Results arriving before the host activity is ready are ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (!((BaseScreenActivity) getActivity()).isReady()) return;

            // Request codes match the startActivityForResult calls below: 1 is advanced, 3 is
            // wallpaper and 4 is weather. Matching results are forwarded to the caller, which then
            // closes.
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
                // A weather result of 1 is passed up as 11.
                if (resultCode == 1) {
                    getActivity().setResult(11);
                    getActivity().finish();
                }
            }
        }

        /**
         * Entries returning a result code close this screen so the caller can act. Unknown keys
         * return false so default handling applies.
         */
        @Override
        public boolean k(Preference preference) {
            String key = preference.o();
            if ("get_full_version".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
            } else if ("download_new_version".equalsIgnoreCase(key)) {
                getActivity().setResult(9);
                getActivity().finish();
            } else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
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
            saveSettings();
        }

        @Override
        public void onResume() {
            super.onResume();

            PreferenceScreen root = (PreferenceScreen) d("root");

            d("download_new_version").x0(this);
            d("get_full_version").x0(this);

            IBillingModel billingModel = YoModel.INSTANCE.getLicenseManager().billingModel;
            if(billingModel != null && !billingModel.isUnlockedForPeople()) {
                d("subscriptions").x0(this);
            }

            if(billingModel != null && billingModel.isUnlimitedSubscribed()) {
                d("subscription_settings").x0(this);
            }
            updatePreferenceVisibility();

            d("units").x0(this);
            String summary = UnitsSummary.getSummary();
            d("units").z0(summary);

            d("notification").x0(this);

            Preference preference = d("alarm_clock");
            if (preference != null) {
                preference.x0(this);
            }
            d("full_screen");

            preference = d("wallpaper");
            if (preference != null) {
                // The Amazon store build hides the wallpaper entry.
                if (YoModel.store == Store.AMAZON) {
                    preference.D0(false);
                } else {
                    preference.x0(this);
                }
            }

            d("advanced").x0(this);

            // The debug entry is looked up once and kept, its visibility follows the debug mode
            if (this.debugPreference == null) {
                this.debugPreference = root.L0("debug");
                this.debugPreference.r0(false);
            }
            Preference debugPreference = this.debugPreference;
            debugPreference.x0(this);
            debugPreference.D0(DebugOptions.INSTANCE.isDebugMode());

            // Categories get click handling and are marked non-persistent like the other entries.
            String[] keys = new String[]{"more", "view"};
            for (String s : keys) {
                preference = (PreferenceCategory) d(s);
                preference.x0(this);
                preference.r0(false);
            }
            d("about").x0(this);
            d("rate").x0(this);

            Preference widgetSettings = d("widgets");
            if (widgetSettings != null) {
                // The Amazon store build also hides the widgets entry.
                if (YoModel.store == Store.AMAZON) {
                    widgetSettings.D0(false);
                } else {
                    widgetSettings.x0(this);
                }
            }
            d("weather").x0(this);

            // Values load last, after all listeners are attached.
            loadSettings();
        }

        private void updatePreferenceVisibility() {
            Logger.info("SettingsActivity.updatePreferenceVisibility(), remoteConfig.isNewReleaseAvailable()=" + YoModel.remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + YoModel.remoteConfig.getReleaseVersionCode());

            Preference downloadNewVersionPreference = Objects.requireNonNull(d("download_new_version"));
            // The update entry is hidden when no newer release is announced, and always for the
            // Huawei store.
            if (!YoModel.remoteConfig.isNewReleaseAvailable() || YoModel.store == Store.HUAWEI) {
                downloadNewVersionPreference.D0(false);
            }

            Preference get_full_version = Objects.requireNonNull(d("get_full_version"));
            get_full_version.D0(false);
            boolean subscribed = SubscriptionUtils.getActiveSubscription() != null;
            BuildFlags buildFlags = BuildFlags.INSTANCE;
            if (YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()) {
                get_full_version.D0(false);
            }

            Preference subscription = Objects.requireNonNull(d("subscriptions"));
            IBillingModel billingModel = YoModel.INSTANCE.getLicenseManager().billingModel;
            if(billingModel != null && !billingModel.isUnlockedForPeople()) {
                subscription.x0(this);
            }
            // The subscriptions entry is always hidden, whatever listener was attached above.
            subscription.D0(false);

            Preference subscriptionSettings = Objects.requireNonNull(d("subscription_settings"));
            if(billingModel != null && billingModel.isUnlimitedSubscribed()) {
                subscriptionSettings.x0(this);
            }
            // Subscription management shows only when licensing is subscription-based and a
            // subscription is active.
            subscriptionSettings.D0(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered() && subscribed);
        }
    }
}
