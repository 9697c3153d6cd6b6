/*
 * Keeps ad-related preferences as strings in the shared YoModel settings: a GDPR consent status
 * and two timestamps. Each timestamp is written by formatting the current time and read back by
 * parsing the stored string. Callers reach the methods through the single INSTANCE, since the
 * constructor is private.
 */
package yo.lib.mp.model.options;

import settings.SettingsUtils;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE;

    static {
        AdsSettings obj = new AdsSettings();
        INSTANCE = obj;
    }

    private AdsSettings() {
    }

    public final String getGdprConsentStatus() {
        // Returns null when the key was never stored or was removed.
        return SettingsUtils.getString(YoModel.getSettings(), "gdprConsentStatus", null);
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseTimestamp(
                SettingsUtils.getString(YoModel.getSettings(), "psiBuyUnlimitedTimestamp", null));
    }

    public final long getPsiDisplayTimestamp() {
        return TimeUtils.parseTimestamp(
                SettingsUtils.getString(YoModel.getSettings(), "psiDisplayTimestamp", null));
    }

    public final void setGdprConsentStatus(String str) {
        // A null status removes the key rather than storing it, so getGdprConsentStatus falls back
        // to its null default.
        if (str != null) {
            YoModel.getSettings().setString("gdprConsentStatus", str);
        } else {
            YoModel.getSettings().remove("gdprConsentStatus");
        }
    }

    public final void timestampPsiBuyUnlimited() {
        String timestamp = TimeUtils.formatTimestamp(TimeUtils.now());
        // A failed format throws before anything is written, so the stored timestamp is never
        // replaced by a missing value.
        if (timestamp == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().setString("psiBuyUnlimitedTimestamp", timestamp);
    }

    public final void timestampPsiDisplay() {
        String timestamp = TimeUtils.formatTimestamp(TimeUtils.now());
        if (timestamp == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().setString("psiDisplayTimestamp", timestamp);
    }
}
