/*
 * Runs a dialog-driven flow that ends with Android location permission, including "all the time"
 * background access, and reports one result code to listeners. requestBackgroundLocation picks the
 * entry point by OS level. Below R it completes with 1 at once if background access is already
 * held; otherwise it shows an explanation dialog and then requests the permissions from
 * LocationPermissions.locationPermissions(). On R and above it either asks for foreground location
 * first through a rationale dialog, or goes straight to the dialog that requests background access
 * or opens the app's system settings. Every exit path, whether a button, a cancel or a permission
 * callback, ends in complete, which stores resultCode and fires resultEmitter.
 */
package app.host.startup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.host.startup.AppContext
import app.device.DeviceUtils
import i18n.Strings
import location.LocationPermissions
import permission.PermissionGrant
import settings.AppSettings
import rs.lib.mp.event.Signal
import vallevan.PermissionChecker
import permissions.PermissionHelper
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Guides the user through granting Android background location access.
 */
class BackgroundLocationPermission(
    private val permissionUi: PermissionHelper,
    private val requestCode: Int,
) {
    /**
     * When false, showBackgroundSettingsDialog prefixes its message with appName. The rationale
     * callback sets it to true after a grant, so that message then appears without the prefix.
     * This class never resets it, so later settings dialogs from the same instance also omit the
     * prefix.
     */
    private var showAppName: Boolean = false
    /**
     * When true, both the request dialog and the settings dialog show a pre-checked "Remind Me
     * Later" checkbox; when false the checkbox is hidden.
     */
    private var remindLaterEnabled: Boolean = false
    /**
     * Joined with a space in front of the request dialog message and, unless showAppName is true,
     * in front of the settings dialog message.
     */
    private var appName: String? = null
    /**
     * Set to true by complete once any result is reported.
     */
    private var resultReceived = false

    /**
     * Follows the checkbox state while a dialog with the checkbox is open. It starts as true,
     * matching the checkbox's initial checked state, and keeps its last value when the checkbox is
     * hidden.
     */
    @JvmField
    var remindMeLaterChecked: Boolean = true

    /**
     * Fired by complete after resultCode has been updated, so listeners can read resultCode from
     * their handler.
     */
    @JvmField
    var resultEmitter = Signal()

    /**
     * Result of the flow:
     * - 1: background permission granted
     * - 2: skipped or denied
     * - 3: dismissed or sent to the system settings
     */
    var resultCode: Int = 0
        /**
         * Only complete writes it; it stays 0 until the flow reports a result.
         */
        private set

    fun onDestroy() {
        // Nothing to clean up.
    }

    fun setRemindLaterEnabled(enabled: Boolean) {
        remindLaterEnabled = enabled
    }

    fun setAppName(appName: String?) {
        this.appName = appName
    }

    /**
     * Every branch either reports at once or shows a dialog whose buttons, cancel or permission
     * callbacks later call complete, so the result arrives asynchronously through resultEmitter.
     */
    fun requestBackgroundLocation() {
        // On R and above this method never shows the request dialog; whether the rationale comes
        // first depends on LocationPermissions.backgroundSupport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!LocationPermissions.backgroundSupport.isSupported()) {
                showLocationRationale(activity)
                return
            }
            showBackgroundSettingsDialog(activity)
            return
        }

        // Below R, an already granted background permission finishes the flow with 1 without any
        // dialog.
        if (PermissionChecker.hasPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            complete(1)
            return
        }

        val permissions = LocationPermissions.locationPermissions()

        val callback = object : PermissionGrant {
            override fun onResult(grantResults: IntArray) {
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as skipped (2).
                if (grantResults.size == 0) {
                    complete(2)
                    return
                }
                // Success needs fine location granted and the last entry of the results granted.
                // With any other combination the user is sent to the settings dialog rather than
                // reported as denied.
                if (LocationPermissions.grantedFineLocation(grantResults) &&
                    grantResults[grantResults.size - 1] == PackageManager.PERMISSION_GRANTED
                ) {
                    val locationManager = AppContext.getInstance().model.locationManager
                    // A fixed home is left alone; otherwise geolocation is switched on only when
                    // the feature flag and background support both allow it.
                    if (!locationManager.isFixedHomeDefined()) {
                        locationManager.isGeoLocationEnabled =
                            config.FeatureFlags.isGeoLocationSupported()
                                && LocationPermissions.backgroundSupport.isSupported()
                    }

                    complete(1)
                    return
                }
                showBackgroundSettingsDialog(activity)
            }
        }

        showRequestDialog(permissions, callback)
    }

    /**
     * Builds the pre-request explanation. Only the Next button starts the system permission
     * request, and cancelling reports 3; no negative button is set, so Skip is not offered here.
     */
    private fun showRequestDialog(permissions: Array<String>, callback: PermissionGrant) {
        val view = View.inflate(activity, R.layout.alert_background_location, null)

        val builder = AlertDialog.Builder(activity)
        val title = Strings.get("Location permission required")
        builder.setMessage(appName + " " + Strings.get("To grant location access, choose \"Allow all the time\" at the next step."))
        builder.setTitle(title)
        builder.setCancelable(true)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)

        builder.setView(view)

        val cb = view.findViewById<CheckBox>(R.id.alert_checkbox)
        cb.visibility = if (remindLaterEnabled) View.VISIBLE else View.GONE
        if (remindLaterEnabled) {
            cb.setChecked(true)
            cb.setOnCheckedChangeListener { _: CompoundButton?, _: Boolean -> remindMeLaterChecked = cb.isChecked }
            cb.text = Strings.get("Remind Me Later")
        }

        val infoView = view.findViewById<TextView>(R.id.background_info)
        val infoText = buildBackgroundInfoText()
        infoView.text = infoText

        // The permission callback passed in decides the result; this button itself reports
        // nothing.
        builder.setPositiveButton(Strings.get("Next")) { _: DialogInterface?, _: Int ->
            permissionUi.requestPermissions(requestCode, permissions, callback)
        }
        builder.setOnCancelListener { complete(3) }
        val dialog = builder.create()

        dialog.show()
    }

    /**
     * Every path ends here: the flag is set, then the code is stored, then listeners are fired, so
     * they see the new resultCode.
     */
    private fun complete(resultCode: Int) {
        resultReceived = true
        this.resultCode = resultCode
        resultEmitter.fire()
    }

    /**
     * Text shown below the message in both dialogs that inflate alert_background_location; the ads
     * sentence is appended only when the licence is free.
     */
    private fun buildBackgroundInfoText(): String {
        var text = Strings.get(
            "YoWindow accesses device location in the background to display the weather at your " +
                "current location inside the widgets and the live wallpaper."
        )
        if (YoModel.licenseManager.isFree) {
            text += " " + Strings.get("This data is also used to support ads.")
        }
        return text
    }

    /**
     * Read through permissionUi each time, so dialogs use whatever activity the helper holds at
     * that moment.
     */
    private val activity
        get() = permissionUi.activity

    /**
     * Reached on R and above when LocationPermissions.backgroundSupport reports no support, and
     * asks for foreground location first. Skip reports 2 and cancel reports 3.
     */
    private fun showLocationRationale(activity: Activity) {
        val title = Strings.get("Location permission required")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.get("Allow YoWindow to access your location"))
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setNegativeButton(Strings.get("Skip")) { _: DialogInterface?, _: Int -> complete(2) }

        val s1 = Strings.get("Next")
        // On S and above coarse location is requested alongside fine, since the system then lets
        // the user choose approximate location; before S only fine is requested.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf<String>(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            arrayOf<String>(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        builder.setPositiveButton(s1) { _: DialogInterface?, _: Int ->
            permissionUi.requestPermissions(
                requestCode,
                permissions,
                object : PermissionGrant {
                    override fun onResult(grantResults: IntArray) {
                        // The geolocation flag is updated before the results are inspected, so it
                        // changes even for an empty or denied result.
                        val locationManager = AppContext.getInstance().model.locationManager
                        if (!locationManager.isFixedHomeDefined()) {
                            locationManager.isGeoLocationEnabled =
                                config.FeatureFlags.isGeoLocationSupported() &&
                                    LocationPermissions.backgroundSupport.isSupported()
                        }
                        // An empty result here reports 3 (dismissed), unlike the request dialog's
                        // callback, which reports 2.
                        if (grantResults.size == 0) {
                            complete(3)
                            return
                        }
                        // Counts as a denial only when every requested permission was denied. On R
                        // and above with two permissions, the settings dialog is shown instead and
                        // its buttons report the result.
                        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED ||
                            grantResults.size == 2 &&
                            (
                                grantResults[0] == PackageManager.PERMISSION_DENIED &&
                                    grantResults[1] == PackageManager.PERMISSION_DENIED
                                )
                        ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && grantResults.size == 2) {
                                showBackgroundSettingsDialog(activity)
                                return
                            }
                            complete(2)
                            return
                        }
                        // Any partial or full grant, e.g. fine denied but coarse granted on S,
                        // moves on to the settings dialog without the appName prefix.
                        showAppName = true
                        showBackgroundSettingsDialog(activity)
                        return
                    }
                }
            )
        }
        builder.setOnCancelListener { complete(3) }
        val dialog = builder.create()

        dialog.show()
    }

    /**
     * Opens the app's system settings screen and reports 3 immediately. The flow does not wait for
     * the user to return, so a grant made there is not reported as 1.
     */
    private fun openAppSettings(activity: Activity) {
        activity.startActivity(DeviceUtils.getAppSettingsIntent(activity))
        complete(3)
    }

    /**
     * The final step of every path that needs background access. Below R its positive button only
     * opens app settings. On R and above it requests ACCESS_BACKGROUND_LOCATION, reporting 1 on a
     * grant and 3 on an empty result; any other result opens app settings, which also reports 3.
     * Skip reports 2 and cancel reports 3.
     */
    private fun showBackgroundSettingsDialog(activity: Activity) {
        val title = Strings.get("Location permission required")
        var message = Strings.get("Enable location access in YoWindow system settings.")
        val view = View.inflate(activity, R.layout.alert_background_location, null)

        val builder = AlertDialog.Builder(activity)
        if (!showAppName) {
            message = appName + " " + message
        }
        // i1 and i2 bound the bold span; they stay 0 below R, where no span is set.
        var i1 = 0
        var i2 = 0
        val builtMessage: CharSequence
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val packageManager = AppContext.getInstance().context.packageManager
            // The system's own localized name for the "Allow all the time" choice, available from
            // R.
            val backgroundLabel: CharSequence = packageManager.backgroundPermissionOptionLabel
            val sb = StringBuilder(message)
            // The offsets bracket the appended label. For a 40-character message and an
            // 18-character label, i1 = 41 (just after the space at index 40) and i2 = 41 + 18 =
            // 59, the label's end.
            i1 = sb.length + 1
            sb.append(" ")
            i2 = sb.length + backgroundLabel.length
            sb.append(backgroundLabel)
            builtMessage = sb
        } else {
            builtMessage = SpannableString(message)
        }
        // Wrapping the text in a SpannableString on both paths lets the same setMessage call take
        // the styled text.
        val s = SpannableString(builtMessage)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Bold the system label of the "Allow all the time" option
            s.setSpan(StyleSpan(Typeface.BOLD), i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.setMessage(s)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setView(view)

        val infoView = view.findViewById<TextView>(R.id.background_info)
        val infoText = buildBackgroundInfoText()
        infoView.text = infoText

        val cb = view.findViewById<CheckBox>(R.id.alert_checkbox)
        cb.visibility = if (remindLaterEnabled) View.VISIBLE else View.GONE
        if (remindLaterEnabled) {
            cb.setChecked(true)
            cb.setOnCheckedChangeListener { _: CompoundButton?, _: Boolean -> remindMeLaterChecked = cb.isChecked }
            cb.text = Strings.get("Remind Me Later")
        }

        builder.setNegativeButton(Strings.get("Skip")) { _: DialogInterface?, _: Int -> complete(2) }
        val yowind = Strings.appName()
        // The button title uses the name from Strings.appName(), not the appName field.
        builder.setPositiveButton(Strings.format("Open {0}", yowind)) { _: DialogInterface?, _: Int ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                openAppSettings(activity)
                return@setPositiveButton
            }

            permissionUi.requestPermissions(
                requestCode,
                arrayOf<String>(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                object : PermissionGrant {
                    override fun onResult(grantResults: IntArray) {
                        if (grantResults.size == 0) {
                            complete(3)
                            return
                        }
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            complete(1)
                            return
                        }

                        openAppSettings(activity)
                    }
                }
            )
        }
        builder.setOnCancelListener { complete(3) }
        val dialog = builder.create()

        dialog.show()
    }

    companion object {
        /** Request code of the location permission requests this flow makes. */
        const val REQUEST_CODE = 7
    }
}
