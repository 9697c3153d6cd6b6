/*
 * Shows the dialog that matches a paid landscape's trial state and, when the trial is over, rolls
 * the landscape back. doStart reads the LandscapeInfo for landscapeId and picks one of three
 * dialogs: trial over, unlocked by reward, or trial info. The trial-over dialog lets the user
 * restart the trial through a reward or pick another landscape. If it is dismissed, the village
 * landscape replaces this one in both the window's main location and the player's geo-location.
 * Each path ends the feature with finish(), guarded by isFinished where a listener may fire more
 * than once.
 */
package app.feature

import android.app.AlertDialog
import android.content.Intent
import app.debug.MainFragment
import app.dialog.PaidFeatureDialog
import app.intent.IntentHandler
import app.model.GuideController
import core.Clock
import app.bridge.ErrorReporter
import core.Logger
import guide.Feature
import yo.lib.mp.model.YoModel
import i18n.Strings
import reward.AdRewardTracker
import rs.lib.mp.event.EventListener
import yo.app.MainActivity2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.tv.TvFragment

class LandscapeTrialFeature(host: GuideController, private val landscapeId: String) : Feature(host) {
    @JvmField
    var trialChecked = false

    /**
     * Trial fields are cleared only when no trial days remain. The landscape is then replaced
     * wherever it is still selected, so an expired landscape stays on neither the displayed
     * location nor the player's location.
     */
    private fun resetLandscape() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0
            info.rewardedTrial = false
        }
        val playerLocationInfo: LocationManager = YoModel.locationManager
        // checkNotNull throws IllegalStateException when the window has no main location info.
        val glLocationInfo: LocationInfo = checkNotNull(window.glModel.location.getMainInfo())
        val glCityInfo = glLocationInfo.resolveCityInfo()
        if (glCityInfo.getLandscapeId() == landscapeId) {
            glCityInfo.setLandscapeId("com.yowindow.village")
            glCityInfo.apply()
            // The whole location info is flagged as changed before its apply, after the city info
            // has already been applied.
            glLocationInfo.requestDelta().all = true
            glLocationInfo.apply()
        }
        val playerGeoLocationInfo: GeoLocationInfo = playerLocationInfo.geoLocationInfo
        if (playerGeoLocationInfo.getLandscape() == landscapeId) {
            playerGeoLocationInfo.setLandscape("com.yowindow.village")
            playerGeoLocationInfo.apply()
        }

        // The location manager is applied even when neither landscape was replaced.
        playerLocationInfo.apply()
        // the trial-over notice ends here, so the next expired landscape's notice may start
        finish()
    }

    private fun showTrialOverDialog() {
        // the window's fragment: the main screen's, or on the TV the TV screen's
        val fragment = (window as MainActivity2).fragment
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))

        val dialogController = PaidFeatureDialog(fragment, Strings.translate("Landscape trial period is over"), null, 1)
        dialogController.setShowRewardBox(true)
        dialogController.setButtonText(Strings.translate("Unlock landscape"))
        dialogController.createRewardController()
        dialogController.setRewardText(Strings.rewardTrialText(3))
        // Result codes 6, 2 and 5 roll the landscape back, the same as a dismissal. Any other code
        // counts as earned: the reward is recorded, the trial restarts from the current time, and
        // the unlocked dialog follows.
        dialogController.setRewardCallback { result ->
            if (result.code == 6 || result.code == 2 || result.code == 5) {
                resetLandscape()
            }
            else {
                AdRewardTracker.record(info, result.isSuccess)
                // Setting trialTimestamp to now starts the new trial period from this moment;
                // apply stores it.
                info.trialTimestamp = Clock.now()
                info.apply()
                showUnlockedDialog()
            }
        }
        dialogController.setShowPriceLabel(false)
        dialogController.setShowFullVersionHint(false)
        dialogController.setShowNotNow(true)
        dialogController.setNotNowText(Strings.translate("Select a landscape"))
        dialogController.setOnNotNowCallback {
            // On the main screen the dialog is only hidden, not dismissed, so it can come back if
            // the organizer returns without a choice.
            if (fragment !is MainFragment) {
                // on the TV: back to the village (the dialog's dismissal), under the TV's own organizer
                dialogController.dialog.cancel()
                (fragment as TvFragment).openTvLandscapeOrganizer(null)
                return@setOnNotNowCallback
            }
            dialogController.dialog.hide()

            Logger.log("notifyTrialIsOver(), before native-window open")

            fragment.onBeforeNativeWindowOpen()
            fragment.landscapeOrganizerController.openLandscapeOrganizer(null, object : IntentHandler() {
                override fun handleIntent(intent: Intent) {
                    // A missing selectedLandscapeId extra means the organizer closed without a
                    // pick, so the trial-over dialog shows again and the feature keeps running.
                    if (intent.getStringExtra("selectedLandscapeId") == null) {
                        dialogController.dialog.show(

                        )
                    } else {
                        // A landscape was picked: clear the trial state, then dismiss (not a
                        // cancel, so resetLandscape doesn't run: the pick replaces the landscape)
                        // and end the notice.
                        if (info.trialDaysCounter == 0) {
                            info.trialTimestamp = 0
                            info.rewardedTrial = false
                        }
                        dialogController.dialog.dismiss(

                        )
                        finish()
                    }
                    // Runs on both paths and pairs with the onBeforeNativeWindowOpen call made
                    // before the organizer opened.
                    fragment.onAfterNativePopupClosed()
                }
            })
        }
        // Any other dismissal of the trial-over dialog falls back to the village landscape.
        dialogController.setOnDismissCallback(Runnable { resetLandscape() })
        dialogController.showFeatureDialog {

        }
    }

    private fun showTrialInfoDialog() {
        var title: String
        var channelResId: Int
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // Without a loaded manifest, the error is reported and the dialog still shows, with "?" as
        // its title and -1 as its image resource.
        if (landscapeInfo.hasManifest) {
            title = checkNotNull(landscapeInfo.manifest.name)
            title = Strings.translate(title)
            channelResId = landscapeInfo.manifest.drawableId
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            title = "?"
            channelResId = -1
        }
        val message = Strings.format("\"{0}\" landscape is a part of Full Version.", title) + " " + Strings.translate("However, you can try it now.")
        val activity = appContext.window as MainActivity2
        val fragment = activity.fragment
        val dialogController = PaidFeatureDialog(fragment, title, message, 1)
        dialogController.setButtonText(Strings.translate("Unlock landscape"))
        dialogController.setFullVersionText(Strings.translate("All the landscapes available in Full Version of YoWindow"))
        dialogController.setShowNotNow(false)
        dialogController.setImageResource(channelResId)
        // The dialog shows how many trial days remain, read from the same LandscapeInfo.
        dialogController.setTrialDaysLeft(landscapeInfo.trialDaysCounter)
        dialogController.showFeatureDialog {

        }
        // The feature finishes on the first reward tracker event; the isFinished check keeps later
        // events from finishing it a second time.
        dialogController.getRewardTracker().add(EventListener {
            if (isFinished) return@EventListener
            finish()
        } )

    }

    private fun showUnlockedDialog() {
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        var m: String
        if (landscapeInfo.hasManifest) {
            m = checkNotNull(landscapeInfo.manifest.name)
            m = Strings.translate(m)
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            m = "?"
        }
        val activity = window as MainActivity2
        val builder = AlertDialog.Builder(activity.context)
        builder.setTitle(Strings.format("Landscape \"{0}\" unlocked.", m))
        builder.setMessage(Strings.trialUnlockedText(3))
        val dialog = builder.create(
        )
        // Closing the unlocked notice in any way ends the feature, at most once.
        dialog.setOnDismissListener {
            if (!isFinished) {
                finish()
            }
        }
        dialog.show(
        )
    }

    protected override fun doStart() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // A zero trial-day counter is checked first, so an expired trial gets the trial-over
        // dialog even when rewardedTrial is still set.
        if (info.trialDaysCounter == 0) {
            showTrialOverDialog()
            return
        }
        if (info.rewardedTrial) {
            showUnlockedDialog()
            return
        }
        showTrialInfoDialog()
    }
}
