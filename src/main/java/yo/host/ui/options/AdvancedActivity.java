/*
 * Hosts the Advanced settings screen as a preference fragment. The fragment inflates its
 * preferences from XML and sets translated titles. It copies stored options into the switches in
 * onStart and writes the switches back in onPause, so each visit shows current values and leaving
 * the screen keeps the edits. Which entries are visible depends on the license, remote config, the
 * device language and a comments flag. A click on an action entry opens another screen, shows a
 * server dialog, or finishes the activity with a result code for the caller to handle.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import settings.BasePreferenceFragment;

import screen.BaseScreenActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import blocklist.BlockedCommentersViewModel;

import java.util.Locale;
import java.util.Objects;

import server.ServerDomainDialog;

import moderation.CommentsConfig;

import i18n.Strings;

import yo.app.R;
import yo.host.ui.options.comments.BlockedCommentersActivity;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;

public class AdvancedActivity extends BaseScreenActivity {

    public AdvancedActivity() {
        super(AppContext.getInstance().getHost(), android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Strings.translate("Advanced"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new AdvancedActivity.AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BasePreferenceFragment {

        /**
         * Copies each switch state into GeneralOptions, and the tomorrow switch into DebugOptions,
         * then calls apply on the model options. Only switch states are read, so a hidden
         * preference still has its value written back.
         */
        private void saveOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) findPreference("fun");
            GeneralOptions options = GeneralOptions.INSTANCE;
            options.getHaveFun().setEnabled(fun.isChecked());
            options.setToShowExitConfirmation(((SwitchPreferenceCompat) findPreference("exit_confirmation")).isChecked());
            options.setToSkipPostSplashInterstitial(((SwitchPreferenceCompat) findPreference("no_ads_on_launch")).isChecked());
            options.setToAnimatePhotoLandscapes(((SwitchPreferenceCompat) findPreference("animate_photo_landscapes")).isChecked());
            SwitchPreferenceCompat tomorrowVisibleSwitch = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisibleSwitch.isChecked());
            YoModel.options.apply();
        }

        /**
         * Runs on every onStart. It pushes the stored values into the switches, then registers
         * this fragment as the click listener for the action entries so onPreferenceClick receives
         * their taps. requireNonNull makes a key missing from the XML fail here with a
         * NullPointerException instead of later.
         */
        private void loadOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) findPreference("fun");
            Objects.requireNonNull(fun);
            GeneralOptions options = GeneralOptions.INSTANCE;
            fun.setChecked(options.getHaveFun().isEnabled());

            SwitchPreferenceCompat exitConfirmationSwitch = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            Objects.requireNonNull(exitConfirmationSwitch);
            exitConfirmationSwitch.setChecked(options.getToShowExitConfirmation());

            SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch);
            noAdsOnLaunch.setChecked(options.getToSkipPostSplashInterstitial());

            Preference advertising = findPreference("advertising");
            Objects.requireNonNull(advertising);
            advertising.setOnPreferenceClickListener(this);

            SwitchPreferenceCompat tomorrowVisibleSwitch = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            Objects.requireNonNull(tomorrowVisibleSwitch);
            tomorrowVisibleSwitch.setChecked(DebugOptions.INSTANCE.isTomorrowVisible());

            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes);
            animatePhotoLandscapes.setChecked(options.getToAnimatePhotoLandscapes());

            // Run again on each start so visibility follows license or config changes made while
            // the screen was in the background.
            updateEnabledStates();

            Preference rootDomain = findPreference("root_domain");
            Objects.requireNonNull(rootDomain);
            rootDomain.setOnPreferenceClickListener(this);

            Preference sendReport = findPreference("send_report");
            // send_report is the one action entry allowed to be absent from the XML; when it is
            // missing, no listener is attached.
            if (sendReport != null) sendReport.setOnPreferenceClickListener(this);

            Preference blockedAccounts = findPreference("blocked_accounts");
            Objects.requireNonNull(blockedAccounts);
            blockedAccounts.setOnPreferenceClickListener(this);

            Preference bannedAccounts = findPreference("banned_accounts");
            Objects.requireNonNull(bannedAccounts);
            bannedAccounts.setOnPreferenceClickListener(this);
        }

        /**
         * Changes only visibility. Exit confirmation, launch-ad and advertising entries appear
         * only for free licenses, and the last two also need their remote-config switches. The
         * server entry appears only when the device default locale's normalized language is ru.
         * Blocked accounts and the tomorrow switch are always shown, and shadow-banned accounts
         * follow CommentsConfig.
         */
        private void updateEnabledStates() {
            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            Preference exitConfirmation = findPreference("exit_confirmation");
            Objects.requireNonNull(exitConfirmation);
            exitConfirmation.setVisible(licenseManager.isFree());

            Preference noAdsOnLaunch = findPreference("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch);
            noAdsOnLaunch.setVisible(licenseManager.isFree() && YoModel.remoteConfig.toShowPostSplashInterstitial());

            findPreference("advertising").setVisible(licenseManager.isFree() && YoModel.remoteConfig.getBoolean("support_gdpr"));

            Preference tomorrowSwitch = findPreference("tomorrow_visible");
            Objects.requireNonNull(tomorrowSwitch);
            tomorrowSwitch.setVisible(true);

            Preference animatePhotoLandscapes = findPreference("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes);
            animatePhotoLandscapes.setVisible(YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax"));

            boolean isRussian = "ru".equals(Strings.normalizeLanguage(Locale.getDefault().getLanguage()));

            Preference rootDomain = findPreference("root_domain");
            Objects.requireNonNull(rootDomain);
            rootDomain.setVisible(isRussian);

            Preference blockedAccounts = findPreference("blocked_accounts");
            Objects.requireNonNull(blockedAccounts);
            blockedAccounts.setVisible(true);

            Preference bannedAccounts = findPreference("banned_accounts");
            Objects.requireNonNull(bannedAccounts);
            bannedAccounts.setVisible(CommentsConfig.bannedAccountsVisible);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Preferences must be inflated before any findPreference call; the titles below come
            // from translated strings rather than from the XML.
            addPreferencesFromResource(R.xml.advanced_settings);

            updateEnabledStates();

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference fun = findPreference("fun");
            fun.setTitle(Strings.translate("I want to have fun"));
            fun.setSummary(Strings.translate("Enable surprises"));

            findPreference("exit_confirmation").setTitle(Strings.translate("Exit confirmation"));
            findPreference("no_ads_on_launch").setTitle(Strings.translate("Disable ads on app launch"));
            findPreference("animate_photo_landscapes").setTitle(Strings.translate("Animate photo-landscapes"));
            findPreference("advertising").setTitle(Strings.translate("Advertising"));
            findPreference("root_domain").setTitle(Strings.translate("Server"));
            findPreference("blocked_accounts").setTitle(Strings.translate("Blocked accounts"));
            findPreference("banned_accounts").setTitle(Strings.translate("Shadow-banned accounts"));
            findPreference("send_report").setTitle(Strings.translate("Send report"));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change; values are not saved here but collected from the switches in
            // onPause.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are matched ignoring case. send_report and advertising close the activity with
            // result codes 5 and 8 for the caller to act on. root_domain opens the server dialog.
            // Both account entries open BlockedCommentersActivity, and the banned one adds the
            // BANNED mode extra. Unknown keys return false so default handling continues.
            String key = preference.getKey();
            if ("send_report".equalsIgnoreCase(key)) {
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            if ("root_domain".equalsIgnoreCase(key)) {
                ServerDomainDialog.INSTANCE.show(requireContext());
                return true;
            }
            if ("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }
            if ("blocked_accounts".equalsIgnoreCase(key)) {
                Intent intent = new Intent(requireActivity(), BlockedCommentersActivity.class);
                startActivity(intent);
                return true;
            }
            if ("banned_accounts".equalsIgnoreCase(key)) {
                Intent intent = new Intent(requireActivity(), BlockedCommentersActivity.class);
                intent.putExtra(BlockedCommentersViewModel.KEY_MODE, BlockedCommentersViewModel.BANNED);
                startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onPause() {
            // Saving before super.onPause writes the switch states each time the screen leaves the
            // foreground, including when a click finishes the activity.
            saveOptions();

            super.onPause();
        }

        @Override
        public void onStart() {
            // Loading after super.onStart, and again on each return to the screen, lets changes
            // made elsewhere to the options show up.
            super.onStart();

            loadOptions();
        }
    }
}
