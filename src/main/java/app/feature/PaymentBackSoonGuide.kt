/*
 * Tells free users, in fixed Russian text, that paying is possible again and that their temporary
 * free access is ending. shouldShow gates it by licence state, remote config flags and a
 * once-per-interval throttle. Each onActivate moves a day countdown held in GeneralOptions and
 * stamps its timestamp. When the countdown reaches zero it revokes the free unlock. showDialog
 * then picks the wording by whether that countdown has run out, and any dismissal completes the
 * guide.
 */
package app.feature

import guide.Guide

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.host.startup.AppContext
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import i18n.Strings
import billing.PermissionUtils
import time.TimeUtils
import yo.app.AppResources
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Class shows dialog to inform users that payment is temporarily is back in Google Play.
 */
class PaymentBackSoonGuide(controller: AndroidGuideController) : Guide(controller) {
    companion object {
        // The period of starting the reminder dialog.
        private val reminderInterval = if (BuildFlags.debugBuild) 10000L else 24 * 60 * 60 * 1000L

        fun shouldShow(): Boolean {
            if (!YoModel.isFree) return false

            val now = TimeUtils.now()
            val paymentBackSoonRuGuideTimestamp = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            val timeToNextShow = now - paymentBackSoonRuGuideTimestamp
            // Once stamped, the dialog is suppressed until reminderInterval has passed since the
            // last activation.
            if (!TimeUtils.isUnset(paymentBackSoonRuGuideTimestamp)
                && timeToNextShow < reminderInterval) return false

            // Throws if the licence manager has no billing model yet.
            val billingModel = checkNotNull(YoModel.licenseManager.billingModel)
            // All four must hold: the free unlock is active, there is no unlimited subscription,
            // remote config says payment is back, and the free unlock for this region is switched
            // off.
            return (billingModel.isUnlockedForPeople
                && !billingModel.isUnlimitedSubscribed
                && YoModel.remoteConfig.getBoolean("payment_is_back_ru")
                && !YoModel.remoteConfig.getBoolean("can_unlock_for_ru"))
        }
    }


    private var lastShownTime: Long = 0

    /**
     * True once the countdown has reached zero after at least one stamped activation. On the first
     * activation the countdown is 7, so this is false.
     */
    private val isExpired: Boolean
        get() {
            val options = GeneralOptions
            return options.paymentIsBackSoonRuGuide.countdown <= 0 && !TimeUtils.isUnset(options.paymentIsBackSoonRuGuide.timestamp)
        }

    private fun showDialog() {
        val controller = controller as AndroidGuideController
        val title  = if (isExpired) "ВРЕМЕННЫЙ доступ ко всем функциям завершен" else "Бесплатный период заканчивается"
        val message: CharSequence
        val remindersCount = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        val builder = AlertDialog.Builder(controller.mainFragment.requireContext())
            .apply {
                if (isExpired) {
                    message = "\nВозможность оплаты в Google Play вернулась. \n" +
                            "Пожалуйста, поддержите проект и оплатите подписку.\n"
                } else {
                    // The remaining-days line is appended after the main text and made bold on its
                    // own.
                    val spannable: CharSequence = "\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n"

                    val sb = SpannableStringBuilder()
                    sb.append(spannable)
                    val boldText = "Осталось дней: " + remindersCount // The text to be bolded
                    // The span runs from the length before the append to the length after it,
                    // covering exactly the appended text. EXCLUSIVE_EXCLUSIVE keeps text added at
                    // either edge unbolded.
                    val start = sb.length
                    sb.append(boldText)
                    val type = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, type)

                    message = sb
                }

                setMessage(message)
                setTitle(title)
                setIcon(AppResources.drawable.ic_yowindow_circle_icon)
                setCancelable(true)
                // Opens the purchase screen, and the dismiss listener still fires afterwards.
                setNegativeButton(Strings.translate("Снимите ограничения")) { di, i ->
                    onLimitsClicked(
                        controller,
                        di,
                        i
                    )
                }
                setPositiveButton(if (isExpired) "Продолжить" else "OK") { di, i -> onOkClicked(di, i) }
                // Every way of closing the dialog, including both buttons and cancelling, ends in
                // complete().
                setOnDismissListener { dialog: DialogInterface ->
                    onDismissed(
                        dialog
                    )
                }
            }

        val dialog = builder.create()
        lastShownTime = Clock.nowMillis()
        dialog.show()
    }

    private fun onLimitsClicked(controller: AndroidGuideController, di: DialogInterface, i: Int) {
        val activity = controller.mainFragment.requireActivity()
        PermissionUtils.openPurchase(activity, 0, 23)
    }

    private fun onOkClicked(di: DialogInterface, i: Int) {
        //nothing
    }

    private fun onDismissed(di: DialogInterface) {
        complete()
    }

    override fun onActivate() {
        val now = TimeUtils.now()
        val options = GeneralOptions
        // The first activation starts a 7-day countdown. Later ones subtract one. The eighth
        // activation reaches 0, which revokes isUnlockedForPeople.
        if (TimeUtils.isUnset(options.paymentIsBackSoonRuGuide.timestamp)) {
            options.paymentIsBackSoonRuGuide.countdown = 7
        } else {
            options.paymentIsBackSoonRuGuide.countdown = options.paymentIsBackSoonRuGuide.countdown - 1
            if (options.paymentIsBackSoonRuGuide.countdown <= 0) {
                checkNotNull(YoModel.licenseManager.billingModel).isUnlockedForPeople = false
            }
            // Falling below zero means activation continued past expiry; this is reported in debug
            // only, and the dialog still shows.
            if (options.paymentIsBackSoonRuGuide.countdown < 0) {
                ErrorReporter.Debug.report(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // Stamped after the countdown update, so isExpired and the throttle in shouldShow both see
        // this activation.
        options.paymentIsBackSoonRuGuide.timestamp = now
        showDialog()
    }
}
