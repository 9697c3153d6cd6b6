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
        super(AppContext.getInstance().controller, android.R.id.content);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setTitle(Strings.translate("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedActivity.AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BasePreferenceFragment {

        /**
         * Writes every switch back to the options and applies them once at the end; a missing
         * switch throws here because nothing is null-checked.
         */
        private void saveOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) d("fun");
            GeneralOptions options = GeneralOptions.INSTANCE;
            options.getHaveFun().setEnabled(fun.J0());
            options.setToShowExitConfirmation(((SwitchPreferenceCompat) d("exit_confirmation")).J0());
            options.setToSkipPostSplashInterstitial(((SwitchPreferenceCompat) d("no_ads_on_launch")).J0());
            options.setToAnimatePhotoLandscapes(((SwitchPreferenceCompat) d("animate_photo_landscapes")).J0());
            SwitchPreferenceCompat tomorrowVisibleSwitch = (SwitchPreferenceCompat) d("tomorrow_visible");
            // This switch is stored in the debug options, not the general ones.
            DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisibleSwitch.J0());
            YoModel.options.apply();
        }

        private void loadOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) d("fun");
            Objects.requireNonNull(fun);
            GeneralOptions options = GeneralOptions.INSTANCE;
            fun.K0(options.getHaveFun().isEnabled());

            SwitchPreferenceCompat exitConfirmationSwitch = (SwitchPreferenceCompat) d("exit_confirmation");
            Objects.requireNonNull(exitConfirmationSwitch);
            exitConfirmationSwitch.K0(options.getToShowExitConfirmation());

            SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) d("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch);
            noAdsOnLaunch.K0(options.getToSkipPostSplashInterstitial());

            Preference advertising = d("advertising");
            Objects.requireNonNull(advertising);
            // Registers this fragment as the click listener, so taps reach k() below.
            advertising.x0(this);

            SwitchPreferenceCompat tomorrowVisibleSwitch = (SwitchPreferenceCompat) d("tomorrow_visible");
            Objects.requireNonNull(tomorrowVisibleSwitch);
            tomorrowVisibleSwitch.K0(DebugOptions.INSTANCE.isTomorrowVisible());

            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) d("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes);
            animatePhotoLandscapes.K0(options.getToAnimatePhotoLandscapes());

            // Run again on each start so availability follows the current license and remote
            // config.
            updateEnabledStates();

            Preference rootDomain = d("root_domain");
            Objects.requireNonNull(rootDomain);
            rootDomain.x0(this);

            Preference sendReport = d("send_report");
            // Only "send_report" may be absent from the layout; every other key is required.
            if (sendReport != null) sendReport.x0(this);

            Preference blockedAccounts = d("blocked_accounts");
            Objects.requireNonNull(blockedAccounts);
            blockedAccounts.x0(this);

            Preference bannedAccounts = d("banned_accounts");
            Objects.requireNonNull(bannedAccounts);
            bannedAccounts.x0(this);
        }

        private void updateEnabledStates() {
            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            Preference exitConfirmation = d("exit_confirmation");
            Objects.requireNonNull(exitConfirmation);
            // Exit confirmation is available only on the free license.
            exitConfirmation.D0(licenseManager.isFree());

            Preference noAdsOnLaunch = d("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch);
            // Needs a free license and remote config allowing the post-splash interstitial.
            noAdsOnLaunch.D0(licenseManager.isFree() && YoModel.remoteConfig.toShowPostSplashInterstitial());

            // Not null-checked, unlike its neighbours.
            d("advertising").D0(licenseManager.isFree() && YoModel.remoteConfig.getBoolean("support_gdpr"));

            Preference tomorrowSwitch = d("tomorrow_visible");
            Objects.requireNonNull(tomorrowSwitch);
            tomorrowSwitch.D0(true);

            Preference animatePhotoLandscapes = d("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes);
            animatePhotoLandscapes.D0(YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax"));

            // The server choice is offered only when the normalized device language is "ru".
            boolean isRussian = "ru".equals(Strings.normalizeLanguage(Locale.getDefault().getLanguage()));

            Preference rootDomain = d("root_domain");
            Objects.requireNonNull(rootDomain);
            rootDomain.D0(isRussian);

            Preference blockedAccounts = d("blocked_accounts");
            Objects.requireNonNull(blockedAccounts);
            blockedAccounts.D0(true);

            Preference bannedAccounts = d("banned_accounts");
            Objects.requireNonNull(bannedAccounts);
            bannedAccounts.D0(CommentsConfig.bannedAccountsVisible);
        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            // The preference XML must be inflated before any d() lookup below returns a
            // preference.
            v(R.xml.advanced_settings);

            updateEnabledStates();

            PreferenceScreen root = (PreferenceScreen) d("root");

            Preference fun = d("fun");
            fun.C0(Strings.translate("I want to have fun"));
            fun.z0(Strings.translate("Enable surprises"));

            d("exit_confirmation").C0(Strings.translate("Exit confirmation"));
            d("no_ads_on_launch").C0(Strings.translate("Disable ads on app launch"));
            d("animate_photo_landscapes").C0(Strings.translate("Animate photo-landscapes"));
            d("advertising").C0(Strings.translate("Advertising"));
            d("root_domain").C0(Strings.translate("Server"));
            d("blocked_accounts").C0(Strings.translate("Blocked accounts"));
            d("banned_accounts").C0(Strings.translate("Shadow-banned accounts"));
            d("send_report").C0(Strings.translate("Send report"));
        }

        @Override
        public boolean j(Preference preference, Object newValue) {
            // Accepts every change; values are saved together in onPause, not per change.
            return true;
        }

        @Override
        public boolean k(Preference preference) {
            String key = preference.o();
            if ("send_report".equalsIgnoreCase(key)) {
                // Result codes 5 and 8 tell the caller which action to take after this screen
                // closes.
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
                // The same activity serves both lists; this extra switches it to banned mode.
                intent.putExtra(BlockedCommentersViewModel.KEY_MODE, BlockedCommentersViewModel.BANNED);
                startActivity(intent);
                return true;
            }
            // False leaves unhandled clicks to default handling.
            return false;
        }

        @Override
        public void onPause() {
            // Saved on pause, before the superclass call, so edits persist when leaving the
            // screen.
            saveOptions();

            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Loaded on start rather than at creation so values reflect changes made while the
            // screen was away.
            loadOptions();
        }
    }
}
