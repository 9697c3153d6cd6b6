package app.ads2;

import androidx.fragment.app.Fragment;

import app.common.Component;

import rs.lib.mp.task.Task2;

public interface AdTaskHost extends Component {
    void attachFragment(Fragment fragment);

    Task2 getLoadTask();

    void startAds();

    /** True when the user agreed to personal data in ad requests. */
    boolean hasConsent();

    /** True when the user must be asked for consent (e.g. under the GDPR) before ads load. */
    boolean isConsentRequired();

    /** True when ads may be personalised for the user. */
    boolean isPersonalized();
}
