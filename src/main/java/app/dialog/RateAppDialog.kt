/*
 * Shows a rate-the-app dialog and sends the user to the store rating page or to help, depending on
 * the stars given. showRateDialog builds and shows the view and starts a timer whose ticks record
 * the seen time through RateSeenListener. handleRating records both the click time and the seen
 * time. Once stopTimer or dismiss detaches the listener, no further seen time is written by the
 * timer.
 */
package app.dialog

import timer.DelayTimer
import time.TimeUtils
import app.debug.MainFragment
import app.bridge.Analytics
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import i18n.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView

class RateAppDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog

    /**
     * If rating is lower, control is shown instead
     */
    private var minRating = 4
    /**
     * Started when the dialog is shown; each tick records the seen time.
     */
    private val timer = DelayTimer(2000)
    private val mySeenListener: EventListener<Event> = RateSeenListener()

    private fun handleRating(rating: Float) {
        // A rating of 0 is treated like a rating at or above minRating. With minRating 4, a rating
        // of 3.5 opens help while 4 opens the store.
        if (rating == 0F || rating >= minRating) {
            GeneralOptions.rateClickedGmt = TimeUtils.getNowGmt()
            fragment.openStoreRating()
        } else {
            fragment.openHelp()
        }
        dialog.dismiss()
        GeneralOptions.rateSeenGmt = TimeUtils.getNowGmt()
    }

    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    init {
        timer.onTick.add(mySeenListener)
    }

    /**
     * The listener is detached for good, so a later showRateDialog restarts the timer but its
     * ticks record nothing.
     */
    fun stopTimer() {
        timer.onTick.remove(mySeenListener)
        timer.stop()
    }

    /**
     * Closes the dialog if it is open; no seen time is recorded after this.
     */
    fun dismiss() {
        stopTimer()
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun setMinRating(value: Int) {
        minRating = value
    }

    fun showRateDialog() {
        // The unlimited edition skips the dialog, goes straight to the store and records no times.
        if (YoModel.edition == Edition.UNLIMITED) {
            fragment.openStoreRating()
            return
        }
        Analytics.logEvent("show_rate_five_star", null)
        // This remote flag chooses between the star bar (with Vote shown only after a change) and
        // a Vote button alone, which passes the bar's current rating.
        val trick = YoModel.remoteConfig.getBoolean("five_star_trick")
        val builder = AlertDialog.Builder(mainActivity)
        val view = View.inflate(mainActivity, R.layout.five_star_dialog_layout, null)
        val title = view.findViewById<TextView>(R.id.title)
        title.setText(Strings.translate("Rate YoWindow"))
        val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.setVisibility(if (trick) View.VISIBLE else View.GONE)
        val thanksView = view.findViewById<TextView>(R.id.text_thanks)
        val thanks = Strings.translate("Thank you!") + " :-)"
        thanksView.text = thanks
        val rateButton = view.findViewById<Button>(R.id.rate_button)
        rateButton.setText(Strings.translate("Vote!"))
        // When the rating bar is shown, the Vote button stays hidden until the bar first reports a change.
        rateButton.setVisibility(if (trick) View.GONE else View.VISIBLE)
        rateButton.setOnClickListener(View.OnClickListener {
            handleRating(ratingBar.getRating())
            dialog.dismiss()
        })
        ratingBar.setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener { _: RatingBar?, _: Float, _: Boolean -> rateButton.setVisibility(View.VISIBLE) })
        builder.setView(view)
        // Cancelling stops the timer but, unlike stopTimer, keeps its listener attached.
        builder.setOnCancelListener { timer.stop() }
        dialog = builder.create()
        dialog.show()
        timer.start()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    /**
     * On each timer tick, it writes the current GMT time as the rate-seen time.
     */
    private class RateSeenListener : EventListener<Event> {
        fun onRateSeen(event: Event?) {
            GeneralOptions.rateSeenGmt = TimeUtils.getNowGmt()
        }

        override fun onEvent(event: Event?) {
            onRateSeen(event)
        }
    }

}
