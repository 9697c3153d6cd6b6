/*
 * Builds and shows an upsell dialog for one paid feature, offering purchase, a trial or a rewarded
 * video, and reports the outcome through callbacks. Callers configure it with the setters, may
 * call createRewardController, and then call showFeatureDialog, which inflates the layout and
 * fills each section from the stored settings. A video result travels from the controller's result
 * signal into onRewardResult, which may unlock the feature, passes the result on and closes the
 * dialog. Every dismissal releases the reward controller and dispatches null on the reward
 * tracker.
 */
package app.dialog

import settings.AppSettings
import ads.AdResult
import ads.RewardedAdsController
import billing.PermissionUtils
import rs.lib.mp.event.Signal
import i18n.Strings
import yo.app.R
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.EventListener
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class PaidFeatureDialog(
    private val fragment: Fragment,
    private val title: String?,
    private val summary: String?,
    private val featureId: Int
) {
    private var rewardText: String? = null
    private var fullVersionText: String? = null
    private var showFullVersionHint = true
    private var showRewardBox = true
    private var showPriceLabel = true
    private var notNowText: String? = null
    private var showNotNow = true
    private var buttonText: String = Strings.translate("Get Full Version")
    private var onDismissCallback: Runnable? = null
    /**
     * The default action cancels the dialog, which runs the cancel listener and then the dismiss
     * listener. It reads dialog only when invoked, so it must not run before showFeatureDialog
     * assigns it.
     */
    private var onNotNowCallback: () -> Unit = { dialog.cancel() }
    /**
     * Assigned by showFeatureDialog; the Try buttons and a finished video invoke it to unlock the
     * feature.
     */
    private lateinit var openFeatureCallback: () -> Unit
    private var rewardCallback: ((AdResult) -> Unit)? = null
    /**
     * Zero means no trial. A value of 1 shows the final-day notice, and any other non-zero value
     * shows a count, for example "Days left: 3".
     */
    private var trialDaysLeft = 0
    /**
     * -1 means no local image, so the image view stays hidden and gets no click handler.
     */
    private var imageResource = -1
    /**
     * Non-null from createRewardController until a video result arrives or the dialog is
     * dismissed. Whether it is set while the dialog is built decides if the video option is
     * offered.
     */
    private var rewardController: RewardedAdsController? = null
    private var imageBaseUrl: String? = null
    private var languages: String? = null
    private val rewardTracker = Signal<Any?>()

    lateinit var dialog: Dialog

    /**
     * This runs on every dismissal, including one that follows a cancel, and releases the
     * controller and notifies the tracker.
     */
    private val onDismissListener = DialogInterface.OnDismissListener { onRewardDialogCancelled(it) }
    /**
     * Only cancellation (back key, outside touch or the default Not now action) runs the caller's
     * dismiss callback. A plain dismiss() after a video or a Try tap does not run it.
     */
    private val onCancelListener = DialogInterface.OnCancelListener { runDismissCallback(it) }

    private val requireHostActivity: FragmentActivity
        get() = fragment.requireActivity()

    private fun runDismissCallback(dialog: DialogInterface) {
        onDismissCallback?.run()
    }

    private fun onRewardDialogCancelled(dialog: DialogInterface) {
        rewardController?.destroy()
        rewardController = null
        // Observers get null on every dismissal, whether or not a video was watched.
        rewardTracker.dispatch(null)
    }

    private fun showRewardVideo() {
        checkNotNull(rewardController).start()
    }

    private fun onRewardResult(result: AdResult) {
        // Any result code other than 6 unlocks the feature before the caller's reward callback
        // receives the result.
        if (result.code != 6) {
            openFeatureCallback.invoke()
        }
        if (rewardCallback != null) {
            rewardCallback!!.invoke(result)
        }
        // The controller is destroyed and cleared before dismiss(), so the dismiss listener finds
        // null and does not destroy it a second time.
        checkNotNull(rewardController).destroy()
        rewardController = null
        dialog.dismiss()
    }

    /**
     * This method creates an instance of RewardedAds controller with activity reference.
     */
    fun createRewardController() {
        // This must be called before showFeatureDialog, because the dialog checks for a controller
        // only while it is being built.
        rewardController = RewardedAdsController(requireHostActivity).also {
            it.resultSignal.add(object : EventListener<Any?> {
                override fun onEvent(event: Any?) {
                    val finishEvent = event as RewardedAdsController.ResultEvent
                    onRewardResult(finishEvent.result)
                }
            })
        }
    }

    fun setRewardText(value: String?) {
        rewardText = value
    }

    fun setFullVersionText(value: String?) {
        fullVersionText = value
    }

    fun setShowFullVersionHint(value: Boolean) {
        showFullVersionHint = value
    }

    fun setShowRewardBox(value: Boolean) {
        showRewardBox = value
    }

    fun setShowPriceLabel(value: Boolean) {
        showPriceLabel = value
    }

    fun setShowNotNow(value: Boolean) {
        showNotNow = value
    }

    fun setButtonText(text: String) {
        buttonText = text
    }

    fun setImageResource(id: Int) {
        imageResource = id
    }

    fun setRewardCallback(callback: ((AdResult) -> Unit)?) {
        rewardCallback = callback
    }

    fun setNotNowText(value: String?) {
        notNowText = value
    }

    fun setOnNotNowCallback(callback: () -> Unit) {
        onNotNowCallback = callback
    }

    fun setOnDismissCallback(callback: Runnable?) {
        onDismissCallback = callback
    }

    fun setTrialDaysLeft(value: Int) {
        trialDaysLeft = value
    }

    /**
     * Callers can observe dismissal here; the dispatched value is always null.
     */
    fun getRewardTracker(): Signal<Any?> {
        return rewardTracker
    }

    /**
     * Each call replaces dialog with a new AlertDialog and stores the unlock callback used by the
     * Try and video paths.
     */
    fun showFeatureDialog(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback
        val layoutInflater = LayoutInflater.from(requireHostActivity)
        val view = layoutInflater.inflate(R.layout.paid_feature_dialog_layout, null)
        val isPortrait = requireHostActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The branding box is the inverse of the reward box and shows only when the reward box is
        // turned off.
        view.findViewById<View>(R.id.yowindow_box).visibility = if (!showRewardBox) View.VISIBLE else View.GONE
        if (!showRewardBox) {
            val textView = view.findViewById<TextView>(R.id.app_name)
            val value = Strings.translate("YoWindow Weather")
            textView.text = value
        }
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.visibility = if (title != null) View.VISIBLE else View.GONE
        if (title != null) {
            titleView.text = title
        }
        val summaryView = view.findViewById<TextView>(R.id.summary)
        // In landscape on small screens, the summary is hidden to save height, and so is the image
        // at the lines below.
        summaryView.visibility = if (summary != null && (isPortrait || !AppSettings.FeatureFlags.isSmallScreen())
        ) View.VISIBLE else View.GONE
        if (summary != null) {
            summaryView.text = summary
        }
        val fullVersionLabel = fullVersionText ?: Strings.translate("Remove limitations")
        val fullView = view.findViewById<TextView>(R.id.full_version_description)
        fullView.visibility = View.GONE
        fullView.text = fullVersionLabel
        val builder = AlertDialog.Builder(requireHostActivity)
        builder.setView(view).setCancelable(true)
        val alertDialog = builder.create()
        dialog = alertDialog
        alertDialog.setOnDismissListener(onDismissListener)
        alertDialog.setOnCancelListener(onCancelListener)
        val addButton = view.findViewById<MaterialButton>(R.id.add_button)
        addButton.text = buttonText
        // The main button, and the image when one is set, both start the purchase flow for
        // featureId with the fixed argument 23.
        addButton.setOnClickListener { PermissionUtils.openPurchase(requireHostActivity, featureId, 23) }
        val imageView = view.findViewById<ImageView>(R.id.image)
        if (imageResource != -1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(requireHostActivity, imageResource))
            imageView.setOnClickListener { PermissionUtils.openPurchase(requireHostActivity, featureId, 23) }
        }
        imageView.visibility = if (imageResource != -1 && (isPortrait || !AppSettings.FeatureFlags.isSmallScreen())
        ) View.VISIBLE else View.GONE
        //load the image matching the current language using Picasso
        var language: String? = null
        // The image language is the locale's language (with uk mapped to ru) if it appears in
        // languages, otherwise en if that appears, otherwise none and nothing is loaded remotely.
        // For example, the list "en,de,ru" gives ru for uk and en for fr.
        val preferred = checkNotNull(Strings.getLocale())
        val strings: String = Strings.getLanguage(preferred)
        val iso = if (strings == "uk") "ru" else strings
        if (languages != null) {
            // The list is split on bare commas with no trimming, so an entry with a leading space
            // never matches.
            val list = listOf(*Regex(",").split(languages!!, 0).toTypedArray())
            language = if (list.contains(iso)) iso else null
            if (language == null && list.contains("en")) {
                language = "en"
            }
        }
        if (language != null) {
            // For example, language "de" loads the base URL plus "/de.jpg", fitted to the view
            // with the local drawable as placeholder.
            val url = imageBaseUrl + "/" + language + ".jpg"
            Picasso.get().load(url).fit().placeholder(imageResource).into(imageView)
        }
        // Any non-zero value counts as a trial, including a negative one.
        val hasTrialDays = trialDaysLeft != 0
        val trialView = view.findViewById<View>(R.id.trial_box)
        trialView.visibility = if (hasTrialDays) View.VISIBLE else View.GONE
        if (hasTrialDays) {
            val daysLeftButton = view.findViewById<TextView>(R.id.trial_days_left_notice)
            val message: String
            if (trialDaysLeft == 1) {
                message = Strings.translate("Final day")
                // The final day is highlighted with a fixed background and text colour.
                daysLeftButton.setBackgroundColor(ColorUtil.toArgb(0xAF1900))
                daysLeftButton.setTextColor(-1)
            } else {
                message = Strings.translate("Days left:") + " " + trialDaysLeft
            }
            daysLeftButton.text = message
            val tryButton = view.findViewById<Button>(R.id.try_button)
            tryButton.text = Strings.translate("Try")
            // Try unlocks the feature and closes the dialog without cancelling it, so the dismiss
            // callback is not run.
            tryButton.setOnClickListener {
                openFeatureCallback.invoke()
                alertDialog.dismiss()
            }
        }
        val rewardBoxView = view.findViewById<View>(R.id.reward_box)
        rewardBoxView.visibility = if (showRewardBox) View.VISIBLE else View.GONE
        if (showRewardBox) {
            // An active trial hides even an enabled reward box, so the trial offer and the reward
            // offer are never visible together.
            rewardBoxView.visibility = if (!hasTrialDays) View.VISIBLE else View.GONE
            if (!hasTrialDays) {
                val watchReward = view.findViewById<TextView>(R.id.watch_reward_text)
                watchReward.text = rewardText ?: Strings.translate("Watch a short video to unlock the feature")
                // This is captured once at build time. Without a controller, the button becomes a
                // plain Try that unlocks the feature directly.
                val canShowReward = rewardController != null
                watchReward.visibility = if (canShowReward) View.VISIBLE else View.GONE
                val rewardButton = view.findViewById<MaterialButton>(R.id.watch_reward_video)
                rewardButton.text = if (canShowReward) Strings.translate("Watch video") else Strings.translate("Try")
                if (canShowReward) {
                    rewardButton.icon = ContextCompat.getDrawable(requireHostActivity, R.drawable.ic_play_circle_outline_white_24dp)
                }
                rewardButton.setOnClickListener {
                    if (canShowReward) {
                        // The dialog stays open while the video plays; onRewardResult closes it
                        // afterwards.
                        showRewardVideo()
                        return@setOnClickListener
                    }
                    openFeatureCallback.invoke()
                    alertDialog.dismiss()
                }
            }
        }
        val notNowLabel = notNowText ?: Strings.translate("Not now")
        val string = SpannableString(notNowLabel)
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
        val notNowView = view.findViewById<TextView>(R.id.not_now)
        notNowView.visibility = if (showNotNow) View.VISIBLE else View.GONE
        notNowView.text = string
        notNowView.setOnClickListener {
            onNotNowCallback.invoke()
        }
        // An outside touch counts as a cancel, so it runs the dismiss callback just like the back
        // key.
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }
}
