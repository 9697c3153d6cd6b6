/*
 * Builds a location-properties screen that draws state pushed from a PropertiesViewModel and sends
 * the user's actions back to it. doCreateView inflates the layout, installs the toolbar and
 * subscribes observers that each redraw one section (home, landscape, season, weather, location
 * ID, menu) or open a dialog, picker, permission prompt or activity result. The view model is
 * obtained in onCreate, before doCreateView subscribes to it, and rootView must be inflated before
 * any update method, the seasonSwitch getter or onViewCreated runs. Picker and permission replies
 * come back through onActivityResult and onRequestPermissionsResult and are passed to the view
 * model or PermissionHelper.
 */
package app.location.properties

import permissions.PermissionHelper
import factory.ViewModelFactory
import ui.BaseFragment
import res.DrawableIds
import res.LayoutIds
import res.MenuIds
import res.ViewIds
import dialogs.InputDialog
import core.Logger
import viewmodel.PropertiesViewModel
import viewmodel.SeasonState
import views.setVisible
import location.LocationPermissions
import app.device.DeviceUtils
import app.services.StorageState
import app.bridge.BuildFlags
import log.Log2
import app.intents.LocationPickerIntents
import access.PermissionType
import i18n.Strings
import events.ActionEvent
import events.PermissionRequest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.view.YoSwitch

class LocationPropertiesFragment : BaseFragment() {
    private lateinit var viewModel: PropertiesViewModel
    private lateinit var rootView: ViewGroup
    /**
     * Holds only the rename dialog, so onStop can dismiss it; InputDialog's onDismissed callback
     * sets it back to null, and the other dialogs here are never stored.
     */
    private var dialog: AlertDialog? = null
    private var logTag = ""

    init {
        logTag = "LocationPropertiesFragment"
    }

    /**
     * Built when the fragment is constructed; it keeps track of which request codes are pending,
     * which onRequestPermissionsResult relies on to route replies.
     */
    private val permissionHelper = PermissionHelper(this)

    /**
     * Reads the current homeSection value instead of taking it as a parameter, so checkNotNull
     * throws IllegalStateException if the LiveData holds null; a hidden section returns early and
     * leaves the icon, switch and title as they were.
     */
    private fun updateHomeSection() {
        val state = checkNotNull(viewModel.homeSection.value)
        Logger.info(logTag, "updateHomeSection: $state")
        val view = rootView.findViewById<View>(ViewIds.homeSection)
        view.setVisible(state.visible)

        if (!state.visible) return

        val iconView = view.findViewById<ImageView>(ViewIds.homeIcon)
        iconView.setImageResource(
            if (state.checked) DrawableIds.iconOn else DrawableIds.iconOff
        )

        val switch = view.findViewById<YoSwitch>(ViewIds.homeSwitch)
        switch.text = Strings.translate("Use current location")
        // The listener is detached before isChecked is set so that drawing the state does not call
        // setUseCurrentLocation and send the same value back to the view model.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = state.checked
        switch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setUseCurrentLocation(isChecked)
        }

        val textView = view.findViewById<TextView>(ViewIds.homeName)
        textView.text = state.title
    }

    private fun updateLandscapeSection(name: String) {
        val labelView = rootView.findViewById<TextView>(ViewIds.landscapeLabel)
        labelView.text = Strings.translate("Landscape")

        val valueView = rootView.findViewById<TextView>(ViewIds.landscapeValue)
        valueView.text = name

        val changeView = rootView.findViewById<View>(ViewIds.landscapeChange)
        // setOnClickListener replaces the previous listener, so rebinding on every landscape
        // change does not stack handlers.
        changeView.setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    /**
     * A null id hides the whole section; otherwise the section is shown and its label and value
     * are filled in.
     */
    private fun updateLocationId(id: String?) {
        val hasId = id != null
        val section = rootView.findViewById<View>(ViewIds.locationIdSection)
        section.setVisible(hasId)
        if (id != null) {
            val labelView = rootView.findViewById<TextView>(ViewIds.locationIdLabel)
            labelView.text = Strings.translate("Location ID")

            val locationIdField = rootView.findViewById<TextView>(ViewIds.locationIdValue)
            // Strip GN prefix
            locationIdField.text = LocationId.stripGn(id)
            locationIdField.setVisible(hasId)
        }

    }

    private fun updateSeasonSection(state: SeasonState) {
        val section = rootView.findViewById<View>(ViewIds.seasonOverrideSection)
        // Visibility depends only on the build flag, while the button, text and switch below are
        // bound even when the section is hidden.
        section.visibility = if (BuildFlags.seasonOverrideEnabled) View.VISIBLE else View.GONE

        val buttonView = rootView.findViewById<TextView>(ViewIds.seasonOverrideButton)
        buttonView.text = Strings.translate("Override current season")
        buttonView.setOnClickListener {
            viewModel.onOverrideSeasonClick()
        }

        val textView = rootView.findViewById<TextView>(ViewIds.seasonOverrideText)
        textView.setOnClickListener {
            viewModel.onSeasonOverrideTextClick()
        }
        textView.text = state.seasonName

        val switch = seasonSwitch
        // The switch listener is detached first, for the same reason as the home switch, so that
        // drawing state does not call setOverrideSeason.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = state.overridden
        switch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setOverrideSeason(isChecked)
        }

        // The button and text follow the override flag, e.g. overridden=false disables both, while
        // the switch itself stays usable so the user can turn the override on.
        setSeasonControlsEnabled(state.overridden)
    }

    /**
     * When weather is disabled, any fragment in the container is removed; when enabled, every
     * emission creates a new fragment for viewModel.locationId and replaces the old one, passing
     * this fragment's arguments through.
     */
    private fun updateWeatherSection() {
        val enabled = viewModel.isWeatherEnabled()
        val sectionView = rootView.findViewById<TextView>(ViewIds.weatherSection)
        sectionView.setVisible(enabled)

        if (!enabled) {
            val weatherFragment = childFragmentManager.findFragmentById(ViewIds.weatherContainer)
            if (weatherFragment != null) {
                childFragmentManager.beginTransaction().remove(weatherFragment).commit()
            }
            return
        }

        sectionView.text = Strings.translate("Weather")
        val factory = WeatherFragmentFactory.creator
        val fragment = factory.create(viewModel.locationId)
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(ViewIds.weatherContainer, fragment).commit()
    }

    /**
     * Looked up on each access, so it needs rootView to be inflated; the cancel listeners of the
     * season dialogs use it too.
     */
    private val seasonSwitch: SwitchCompat
        get() = rootView.findViewById<SwitchCompat>(ViewIds.seasonSwitch)

    /**
     * Request code 11 opens the system location settings, 12 launches the landscape picker, and
     * any other code is ignored.
     */
    private fun handleEvent(event: ActionEvent) {
        when (event.requestCode) {
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }
            12 -> launchLandscapePicker()
        }
    }

    private fun handlePermissionRequest(request: PermissionRequest) {
        // Only the first requested permission is checked and must be LOCATION, otherwise an Error
        // is thrown; the actual request then uses LocationPermissions.permissions() and not the
        // array carried by the request.
        if (request.permissions[0] != PermissionType.LOCATION) {
            throw Error("Unsupported permission ${request.permissions[0]}")
        }
        permissionHelper.requestPermissions(
            request.requestCode,
            LocationPermissions.permissions(),
            request.callback
        )
    }

    /**
     * Stores the location id and the two flags as extras under RESULT_OK on the host activity; it
     * only sets the result and does not finish the activity.
     */
    private fun sendLocationResult(result: LocationResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", result.locationId)
        intent.putExtra("exta_location_changed", result.isLocationChanged)
        intent.putExtra("extra_location_renamed", result.isLocationRenamed)
        Logger.info(logTag, "onResult: $result")
        requireActivity().setResult(Activity.RESULT_OK, intent)
    }

    private fun launchLandscapePicker() {
        val intent = LocationPickerIntents.createIntent(viewModel.pickerLocation)
        // CODE_PICK_LANDSCAPE is the code that onActivityResult checks before reading the selected
        // landscape.
        startActivityForResult(intent, CODE_PICK_LANDSCAPE)
    }

    private fun setSeasonControlsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(ViewIds.seasonOverrideButton).isEnabled = enabled
        rootView.findViewById<View>(ViewIds.seasonOverrideText).isEnabled = enabled
    }

    private fun showLocationRestrictedDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Strings.translate("Location access restricted for YoWindow.") + " " +
                    Strings.translate("Enable location access in YoWindow system settings.")
        )
        // The only button opens this app's system settings screen; the dialog has no negative
        // button and is not stored in the dialog field.
        builder.setPositiveButton(
            Strings.format("Open {0}", Strings.appName())
        ) { _, _ ->
            startActivity(DeviceUtils.getAppSettingsIntent(requireContext()))
        }
        builder.create().show()
    }

    private fun showRenameDialog(name: String) {
        // InputDialog is handed the current name as the starting text, and a confirmed text goes
        // straight to renameLocation.
        val inputDialog = InputDialog(requireActivity())
        inputDialog.onDismissed = { dialog = null }
        inputDialog.onTextConfirmed = { text ->
            viewModel.renameLocation(text)
        }
        dialog = inputDialog.create(
            Strings.translate("Rename"),
            Strings.translate("Name"),
            name,
            1
        )
        dialog?.show()
    }

    private fun showSeasonOverrideWarning(name: String) {
        val title = Strings.translate("Warning").uppercase()
        val message = Strings.format("Do you really want to override the season for {0}?", name)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ ->
            viewModel.confirmSeasonOverride()
        }
        builder.setNegativeButton(Strings.translate("Cancel")) { dialog, _ ->
            dialog.cancel()
        }
        // Cancel, back or an outside tap turns the switch off; since updateSeasonSection has
        // attached its listener, this also calls setOverrideSeason(false), so the view model sees
        // the override abandoned.
        builder.setOnCancelListener {
            seasonSwitch.isChecked = false
        }
        builder.create().show()
    }

    private fun showSeasonPicker(currentIndex: Int) {
        // The list follows SEASONS order, and each position i is mapped through SEASONS[i] to its
        // name key, so the index given to selectSeason is a position in this list.
        val seasons = arrayOfNulls<CharSequence>(SeasonMap.SEASON_NAMES.size)
        for (i in seasons.indices) {
            val season = SeasonMap.SEASON_NAMES[SeasonMap.SEASONS[i]]
            seasons[i] = Strings.translate(season ?: "")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.translate("Override current season"))
        builder.setSingleChoiceItems(seasons, currentIndex) { dialog, index ->
            dialog.dismiss()
            viewModel.selectSeason(index)
        }
        // Closing the picker without a choice turns the switch off in the same way as cancelling
        // the warning dialog.
        builder.setOnCancelListener {
            seasonSwitch.isChecked = false
        }
        builder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log2.debug(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        if (requestCode == CODE_PICK_LANDSCAPE && resultCode == Activity.RESULT_OK) {
            // A successful result without a selectedLandscapeId returns here, and that early
            // return also skips the super call below.
            val landscapeId = data?.getStringExtra("selectedLandscapeId") ?: return
            viewModel.selectLandscape(landscapeId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes, and initialize runs on every onCreate.
        viewModel = ViewModelProviders.of(this).get(PropertiesViewModel::class.java)
        viewModel.initialize(ViewModelFactory(requireActivity(), StorageState.fallbackStore))
        setOptionsMenuEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first because updateMenu rebuilds it on each menu-state change;
        // without this, items would be inflated twice.
        menu.clear()
        val menuState = viewModel.getMenuState().value
        inflater.inflate(MenuIds.properties, menu)
        with(menu.findItem(ViewIds.rename)) {
            title = Strings.translate("Rename")
            isVisible = menuState.renameVisible
        }
        with(menu.findItem(ViewIds.setAsHome)) {
            title = Strings.translate("Set as Home")
            isVisible = menuState.setHomeVisible
        }
    }

    /**
     * The view model is told before super tears down the view.
     */
    override fun onDestroyView() {
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both known items return true to mark the click as handled; any other item goes to super.
        when {
            item.itemId == ViewIds.setAsHome -> viewModel.onSetAsHomeClick()
            item.itemId == ViewIds.rename -> viewModel.onRenameClick()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes that the helper reports as pending are consumed here; all others fall
        // through to super.
        if (permissionHelper.isRequestPending(requestCode)) {
            permissionHelper.handleResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        // Only the rename dialog is dismissed, since it is the only one kept in a field.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // rootView is used here instead of the view parameter.
        with(rootView.findViewById<View>(ViewIds.advancedSection)) {
            visibility = if (BuildFlags.advancedEnabled) View.VISIBLE else View.GONE
        }
        rootView.findViewById<TextView>(ViewIds.advancedLabel).text = Strings.translate("Advanced")

        // Arguments reach the view model only after doCreateView has registered every observer, so
        // the state they trigger has subscribers to draw it.
        arguments?.let {
            val args = LocationPropertiesArgs.fromBundle(it)
            viewModel.setArguments(args)
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is always consumed, and the view model decides what happens next; the toolbar's
        // navigation button takes the same path.
        viewModel.onBack()
        return true
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // rootView is assigned first because every update method and the seasonSwitch getter read
        // from it.
        rootView = inflater.inflate(LayoutIds.locationProperties, container, false) as ViewGroup
        val activity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(ViewIds.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel.locationName.observe {
            updateTitle(it)
        }
        viewModel.homeSection.observe {
            updateHomeSection()
        }
        viewModel.getEvents().observe {
            if (it != null) handleEvent(it)
        }
        // Activity-level events are handled by an ActivityObserver bound to the host activity
        // rather than by this fragment.
        viewModel.getActivityEvents().observe(ActivityObserver(activity))
        viewModel.getPermissionRequests().observe {
            if (it != null) handlePermissionRequest(it)
        }
        // Any emission shows the restricted-location dialog, and the emitted value is ignored.
        viewModel.getDialogEvents().observe {
            showLocationRestrictedDialog()
        }
        viewModel.getLocationResults().observe {
            if (it != null) sendLocationResult(it)
        }
        viewModel.getMenuState().observe {
            updateMenu()
        }
        viewModel.getRenameRequests().observe {
            if (it != null) showRenameDialog(it)
        }
        viewModel.getLandscapeChanges().observe {
            if (it != null) updateLandscapeSection(it)
        }
        viewModel.getSeasonState().observe {
            if (it != null) updateSeasonSection(it)
        }
        viewModel.getSeasonPickerRequests().observe {
            if (it != null) showSeasonPicker(it)
        }
        viewModel.getSeasonOverrideRequests().observe {
            if (it != null) showSeasonOverrideWarning(it)
        }
        viewModel.getWeatherState().observe {
            updateWeatherSection()
        }
        viewModel.locationIds.observe {
            updateLocationId(it)
        }
        return rootView
    }

    companion object {
        /**
         * Shared by startActivityForResult and onActivityResult, and equal to the event code that
         * launches the picker in handleEvent.
         */
        private const val CODE_PICK_LANDSCAPE = 12
    }
}
