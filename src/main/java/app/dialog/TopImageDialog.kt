/*
 * Base for a confirmable dialog with a top image, a title and optional caption, description and
 * summary texts; subclasses react through the onConfirm, onCancel and onDismiss hooks. Callers set
 * content with the setters and then call show, which inflates the layout, wires the button and the
 * image to confirm, and loads a per-language remote image when one resolves. The cancelled flag,
 * set only by cancel(), silences the cancel and dismiss hooks. The acknowledged flag records a
 * confirmation, and shownTime records when the dialog appeared.
 */
package app.dialog

import settings.AppSettings
import core.Clock
import i18n.Strings
import yo.app.R
import com.squareup.picasso.Picasso
import androidx.core.content.res.ResourcesCompat
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

abstract class TopImageDialog(private val context: Context) {
    private var title: CharSequence? = null
    private var caption: CharSequence? = null
    private var description: CharSequence? = null
    private var summary: CharSequence? = null
    /**
     * This drawable is shown first and also serves as the placeholder while a remote image loads.
     */
    private var imageResource = 0
    private var dialog: Dialog? = null
    /**
     * Set just before the dialog is shown; isDelayPassed measures elapsed time from it.
     */
    private var shownTime: Long = 0
    private var imageBaseUrl: String? = null
    private var languages: String? = null
    private var acknowledged = false
    /**
     * Once cancel() sets it, it stays true, so later shows of the same instance also skip onCancel
     * and onDismiss.
     */
    private var cancelled = false
    private var layoutResource = R.layout.top_image_dialog_layout
    private var buttonText = "OK"

    open fun onConfirm() {}

    protected open fun onCancel() {}

    protected open fun onDismiss() {}

    /**
     * The flag is set before cancelling, so the listeners skip the subclass hooks.
     */
    fun cancel() {
        cancelled = true
        dismissDialog()
    }

    fun isAcknowledged(): Boolean {
        return acknowledged
    }

    fun isDelayPassed(): Boolean {
        // Returns true only after more than 2000 ms have passed since show.
        return Clock.now() - shownTime > 2000
    }

    private fun onConfirmed() {
        acknowledged = true
        onConfirm()
    }

    private fun notifyDismissed() {
        onDismiss()
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
        val layoutInflater = LayoutInflater.from(context)
        val layout = layoutInflater.inflate(layoutResource, null)
        val captionTextView = layout.findViewById<TextView>(R.id.caption)
        // Caption, description and summary views are optional so a custom layout can leave them
        // out. Title, button and image are looked up without null checks, so any layout must
        // contain them.
        if (captionTextView != null) {
            captionTextView.visibility = if (description != null) View.VISIBLE else View.GONE
            captionTextView.text = caption
        }
        val titleTextView = layout.findViewById<TextView>(R.id.title)
        titleTextView.text = title
        val descriptionTextView = layout.findViewById<TextView>(R.id.description)
        if (descriptionTextView != null) {
            descriptionTextView.text = description
            descriptionTextView.visibility = if (description != null) View.VISIBLE else View.GONE
        }
        val summaryTextView = layout.findViewById<TextView>(R.id.summary)
        if (summaryTextView != null) {
            summaryTextView.text = summary
            summaryTextView.visibility = if (summary != null) View.VISIBLE else View.GONE
        }
        builder.setView(layout)
            .setCancelable(true)
        val alertDialog = builder.create()
        val button = layout.findViewById<Button>(R.id.button)
        button.text = buttonText
        button.setOnClickListener {
            onConfirmed()
            alertDialog.dismiss()
        }
        val imageView = layout.findViewById<ImageView>(R.id.image)
        // The local drawable shows first; if a language resolves, the image at the base URL plus
        // "/<language>.jpg" replaces it.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, imageResource, null))
        val language = resolveLanguage()
        if (language != null) {
            val url = imageBaseUrl + "/" + language + ".jpg"
            Picasso.get().load(url).fit().placeholder(imageResource).into(imageView)
        }
        // The image is hidden only in landscape on small screens.
        imageView.visibility = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            || !AppSettings.FeatureFlags.isSmallScreen()
        ) View.VISIBLE else View.GONE
        // Tapping the image confirms, exactly like the button.
        imageView.setOnClickListener { view: View? ->
            onConfirmed()
            alertDialog.dismiss()
        }
        // The back key or an outside touch calls onCancel and then onDismiss through the dismiss
        // listener. Confirming calls onConfirm and then onDismiss.
        alertDialog.setOnCancelListener { _: DialogInterface? ->
            if (!cancelled) {
                onCancel()
            }
        }
        alertDialog.setOnDismissListener { _: DialogInterface? ->
            if (!cancelled) {
                notifyDismissed()
            }
        }
        dialog = alertDialog
        shownTime = Clock.now()
        alertDialog.show()
    }

    /**
     * With languages "en,de,ru", uk gives ru, de gives de and fr gives en. If the list lacks en,
     * fr gives null, and null languages always give null.
     */
    private fun resolveLanguage(): String? {
        val preferred = checkNotNull(Strings.getLocale())
        val language = Strings.getLanguage(preferred)
        val iso = if (language == "uk") "ru" else language
        var filtered: String? = null
        if (languages != null) {
            val list = listOf(*Regex(",").split(languages!!, 0).toTypedArray())
            filtered = if (list.contains(iso)) iso else null
            if (filtered == null && list.contains("en")) {
                filtered = "en"
            }
        }
        return filtered
    }

    fun setButtonText(buttonText: String) {
        this.buttonText = buttonText
    }

    fun setCaption(content: CharSequence?) {
        caption = content
    }

    fun setTitle(title: CharSequence?) {
        this.title = title
    }

    fun setDescription(content: CharSequence?) {
        description = content
    }

    fun setSummary(content: CharSequence?) {
        summary = content
    }

    fun setImageResource(image: Int) {
        imageResource = image
    }

    /**
     * A remote image needs both values; languages is a comma-separated list with no spaces.
     */
    fun setImageSources(url: String?, languages: String?) {
        imageBaseUrl = url
        this.languages = languages
    }

    fun setLayoutResource(layoutResource: Int) {
        this.layoutResource = layoutResource
    }

    /**
     * Called directly, this uses cancel(), so onCancel and onDismiss still run; only a call
     * through cancel() suppresses them. It does nothing if the dialog was never shown or is
     * already closed.
     */
    fun dismissDialog() {
        dialog?.setOnShowListener(null)
        if (dialog?.isShowing != true) return
        dialog?.cancel()
    }

}
