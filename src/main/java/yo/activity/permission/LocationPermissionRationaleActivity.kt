/*
 * Shows an explanation screen for the permission group named in the launching intent. doCreate
 * sets up a toolbar whose navigation finishes the activity and sets a localized title.
 * showRationale then fills the two text views, hiding each one that ends up with no text.
 */
package yo.activity.permission

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import i18n.Strings
import screen.BaseScreenActivity
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : BaseScreenActivity(YoModel.buildAsyncAccess()) {
    /**
     * Looked up on every access, so it is usable only after setContentView in doCreate.
     */
    private val titleView: TextView
        get() = findViewById(R.id.text1)
    private val messageView: TextView
        get() = findViewById(R.id.text2)

    override fun doCreate(bundle: Bundle?) {
        this.setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { this.finish() }
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        this.setTitle(Strings.localize("YoWindow"))
        val permission = this.getIntent().getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME")
        // Without the extra, showRationale is skipped and the text views stay as the layout
        // defines them.
        if (permission == null) {
            return
        }
        this.showRationale(permission)
    }

    private fun showRationale(permission: String) {
        var title: CharSequence? = null
        var message: CharSequence? = null
        if (permission == "android.permission-group.LOCATION") {
            title = Strings.localize("Get accurate weather forecast right for your location.")
            message = Strings.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        }
        this.titleView.text = title
        this.messageView.text = message
        // Only the location group has text; for any other group both values stay null and both
        // views are hidden.
        ViewUtils.setVisible(this.titleView, !(title == null || title.isEmpty()))
        ViewUtils.setVisible(this.messageView, !(message == null || message.isEmpty()))
    }
}
