/*
 * Startup guide that either goes straight to a landscape selection guide or first shows a dialog
 * hosting a fragment backed by NewLandscapeViewModel. When the dialog shows, the guide attaches to
 * the view model's item and choice events. The Try button stays disabled until items arrive, and
 * an empty list dismisses the dialog. Try, a cancel and picking a landscape all lead to
 * showSelectionGuide, which moves to the home location if needed and starts
 * LandscapeSelectionGuide. A dismiss detaches the listeners, removes the fragment and finishes
 * this guide.
 */
package app.feature

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import app.bridge.Analytics
import app.bridge.BuildFlags
import app.bridge.Callback2
import app.bridge.ErrorReporter
import log.Log2
import app.debug.MainFragment
import app.host.startup.AppContext
import core.Clock
import i18n.Strings
import items.CategoryItem
import items.LandscapeItem
import rs.lib.mp.event.EventListener
import util.ListenerUtils
import util.Check
import yo.app.R
import yo.lib.mp.model.location.LocationManager

class NewLandscapesGuide(host: StartupGuideController) : TimedLaunchController(host) {
    private var dialog: Dialog? = null
    private var actionButton: Button? = null
    private var viewModel: NewLandscapeViewModel? = null
    /**
     * Chooses in launch between showing the dialog and going straight to the selection guide.
     */
    private var showDialog = false
    private var checksEnabled = false
    /**
     * Null until a selection is made and passed on as is, so a direct launch gives the selection
     * guide no id and isNew false.
     */
    private var selectedLandscapeId: String? = null
    private var selectedIsNew = false

    fun setShowDialog(value: Boolean) {
        showDialog = value
    }

    override fun onStart() {
        super.onStart()
        Log2.log("NewLandscapesGuide.doStart()")
    }

    /**
     * The show listener is removed before cancelling so onDialogShown can't attach to the view
     * model afterwards; the view model gets isFinishing as its cancelled flag, so items are marked
     * notified only when that is false.
     */
    override fun onStop() {
        super.onStop()
        Log2.log("NewLandscapesGuide.doFinish(), myDialog=$dialog")
        dialog?.let {
            it.setOnShowListener(null)
            it.cancel()
        }
        viewModel?.let {
            it.onGuideFinish(isFinishing)
        }
    }

    private fun openWelcomePhotoLandscapeCollectionsDialog() {
        Log2.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
        Analytics.logEvent("new_landscapes_open_intern_notif", null)
        val title: String = Strings.localize("New landscapes added")
        val mainFragment: MainFragment = (host as StartupGuideController).mainFragment
        val appContext = mainFragment.requireContext()
        val layoutInflater: LayoutInflater = LayoutInflater.from(appContext)
        val content: View = layoutInflater.inflate(R.layout.new_landscapes_dialog_layout, null)

        val builder: AlertDialog.Builder = AlertDialog.Builder(mainFragment.requireActivity())
        builder.setView(content)
            .setTitle(title)
            .setCancelable(true)

        val myDialog: Dialog = builder.create()

        val positiveButton: Button =
            content.findViewById<View>(R.id.button) as Button
        // Enabled once the view model has items, either in onDialogShown or in itemsListener.
        positiveButton.isEnabled = false
        positiveButton.text = Strings.localize("Try")
        positiveButton.setOnClickListener { view: View -> onTryClicked(myDialog, view) }

        actionButton = positiveButton
        val fragmentManager = mainFragment.fragmentManager
        // Without a fragment manager the dialog is never stored or shown: debug builds throw,
        // others report and return without finishing the guide.
        if (fragmentManager == null) {
            val error = IllegalStateException("FragmentManager null in NewLandscapesGuide")
            if (BuildFlags.DEBUG) {
                throw error
            }
            ErrorReporter.report(error)
            return
        }
        myDialog.setOnDismissListener { dialog: DialogInterface -> this.onDialogDismissed(fragmentManager, dialog) }
        myDialog.setOnCancelListener { dialog: DialogInterface -> this.onDialogCancelled(dialog) }
        myDialog.setOnShowListener { dialog: DialogInterface -> this.onDialogShown(mainFragment, myDialog, dialog) }
        // Stored before show so onStop and the listeners can reach it.
        dialog = myDialog
        myDialog.show()
    }

    /**
     * The selection is recorded and the selection guide started before the dismiss, whose handler
     * then finishes this guide.
     */
    private fun onTryClicked(myDialog: Dialog, view: View) {
        confirmSelection()
        myDialog.dismiss()
    }

    private fun onDialogDismissed(fragmentManager: FragmentManager, dialogInterface: DialogInterface) {
        Log2.logWithTag("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=" + isFinishing)
        if (isFinishing) {
            return
        }
        // Removes the fragment hosted in the dialog and detaches both listeners before finishing;
        // the view model must already be set by onDialogShown.
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
        val vm = checkNotNull(viewModel)
        vm.landscapeChosenEvent.remove(landscapeSelectedListener)
        vm.itemsEvent.remove(itemsListener)
        dialog = null
        finishGuide()
    }

    /**
     * A cancel is handled like Try: the default first landscape is chosen.
     */
    private fun onDialogCancelled(dialog: DialogInterface) {
        if (isFinishing) {
            return
        }
        confirmSelection()
    }

    private fun onDialogShown(
        mainFragment: MainFragment,
        myDialog: Dialog,
        dialog: DialogInterface,
    ) {
        Log2.log("NewLandscapesGuide, dialog.onShow()")
        // The != false test also catches a null activity; in both cases the view model is never
        // attached.
        if (mainFragment.activity?.isDestroyed != false) {
            ErrorReporter.report(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
            return
        }
        val fragmentManager: FragmentManager = mainFragment.requireFragmentManager()
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
        // The view model is scoped to the fragment in fragment_container, so that fragment must
        // exist when the dialog shows.
        val vm = ViewModelProviders.of(checkNotNull(fragment)).get(NewLandscapeViewModel::class.java)
        vm.landscapeChosenEvent.addListener(landscapeSelectedListener)
        vm.itemsEvent.addListener(itemsListener)
        // Items may have loaded before the listener was added, so the current value is applied
        // here too; an empty list closes the dialog except in testing builds.
        val list = vm.itemsEvent.value
        if (list != null) {
            checkNotNull(actionButton).isEnabled = true
            if (list.isEmpty() && !BuildFlags.TESTING) {
                myDialog.dismiss()
            }
        }
        viewModel = vm
    }

    /**
     * Default pick when the user chooses nothing: the first landscape from getFirstLandscapeId,
     * with isNew always true.
     */
    private fun confirmSelection() {
        val vm = checkNotNull(viewModel)
        selectedLandscapeId = vm.getFirstLandscapeId()
        selectedIsNew = true
        showSelectionGuide()
    }

    override fun launch() {
        Log2.log("NewLandscapesGuide.launch(), this.instant=" + launchOnStart)
        Log2.log(("\n                log...\n                " +
                log + "\n                ").trimIndent())
        if (!showDialog) {
            showSelectionGuide()
        } else {
            openWelcomePhotoLandscapeCollectionsDialog()
        }
    }

    /**
     * Dismisses first, then records the picked id and sets isNew only when the item's category,
     * found among the current items with MatchLandscapeIdCondition, is the shared new-landscapes
     * one.
     */
    private val landscapeSelectedListener = EventListener<LandscapeItem?> {
        val item = checkNotNull(it as LandscapeItem?)
        val vm = checkNotNull(viewModel)
        val myDialog = checkNotNull(dialog)
        myDialog.dismiss()
        selectedLandscapeId = item.landscapeId
        val categoryId = item.categoryId
        val category = ListenerUtils.findFirst(vm.itemsEvent.value, MatchLandscapeIdCondition(categoryId)) as CategoryItem?
        selectedIsNew = checkNotNull(category).id == NewLandscapeViewModel.NEW_LANDSCAPES_CATEGORY_ID
        showSelectionGuide()
    }

    private fun showSelectionGuide() {
        val activity = (host as StartupGuideController).window
        val locationManager: LocationManager = AppContext.getInstance().model.locationManager
        // The switch to home is posted to the main thread and dropped if this guide has finished
        // by the time it runs; the selection guide starts at once either way.
        if (locationManager.selectedId != "#home") {
            Clock.mainThread().post(object : Callback2 {
                override fun run() {
                    if(isFinished) return
                    activity.selectLocation("#home", true)
                }
            })
        }
        val guide = LandscapeSelectionGuide(host as StartupGuideController)
        guide.title = Strings.localize("New landscapes added")
        guide.landscapeId = selectedLandscapeId
        guide.isNew = selectedIsNew
        guide.homeNotifiedEvent.add(MarkHomeNotifiedListener(locationManager))
        guide.launchOnStart = true
        guide.start()
    }

    /**
     * With checks enabled an empty list fails Check.checkFalse; an empty list then closes the
     * dialog, and a non-empty one shows and enables Try.
     */
    private val itemsListener = EventListener<List<CategoryItem>?> {
        val list = checkNotNull(it as List<*>?)
        if (checksEnabled) {
            Check.checkFalse(list.isEmpty(), "No new items found")
        }
        if (list.isEmpty()) {
            val myDialog = checkNotNull(dialog)
            myDialog.dismiss()
        } else {
            val button = checkNotNull(actionButton)
            button.visibility = View.VISIBLE
            button.isEnabled = true
        }
    }

    /**
     * Read by itemsListener to decide whether an empty item list fails a check.
     */
    fun getChecksEnabled(): Boolean {
        return checksEnabled
    }

    fun setChecksEnabled(value: Boolean) {
        checksEnabled = value
    }
}
