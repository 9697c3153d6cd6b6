/*
 * Builds and shows a developer dialog of test actions for the main window, and carries out
 * whichever item the user taps. createDebugDialog assembles the item list from build flags and
 * license state, and show creates that dialog once and reuses it. ItemClickListener maps each item
 * id to an action. Some actions run inline and others are posted to the GL or app thread. The
 * server items open a second text dialog whose entry is stored in DebugOptions through
 * saveServerName.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import app.device.DeviceInfo
import app.device.DeviceUtils
import app.host.startup.AppContext
import app.bridge.BuildFlags
import menu.SimpleMenuAdapter
import settings.AppSettings
import system.AppHolder
import core.Logger
import platform.Platform
import rs.lib.mp.file.FileUtils
import rs.lib.mp.pixi.DisplayUtil
import i18n.Strings
import yo.app.MainActivity2
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import java.io.File

/**
 * The window supplies the activity, the fragment, the GL thread controller and the renderer used
 * by the actions.
 */
class DebugMenu(private val window: MainActivity2) {
    /**
     * Created lazily on the first show and kept afterwards, so the item list reflects the flags
     * and license state at that first call.
     */
    private var dialog: AlertDialog? = null
    /**
     * Item ids that both createDebugDialog and ItemClickListener compare against, so the two must
     * stay in step.
     */
    private val rootDomainId = "rootDomain"
    private val serverId = "server"
    private val mapServerId = "mapServer"

    /**
     * Deletes the landscape cache directory, then the appdata folders under the files dir and the
     * cache dir. Only the first deletion's result is logged, and the toast appears whatever the
     * outcome.
     */
    private fun cleanLandscapeCache2() {
        val context = AppHolder.get().context
        val dir = File(LandscapeServer.getCachePath())
        val ok = FileUtils.delete(dir)
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=${dir}, result=$ok")
        FileUtils.delete(File(context.getFilesDir(), "appdata"))
        FileUtils.delete(File(DeviceUtils.getCacheDirectory(context), "appdata"))
        val text = "Cache cleaned"
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(getActivity(), text, duration)
        toast.show()
    }

    /**
     * Dispatches a tapped item by its id. The server and root domain ids are matched by the if
     * chain before the when, and they match no branch inside it. Most branches dismiss the dialog.
     * The gc, dumpMemory, dumpSpriteTree and dumpDeviceInfo branches leave it open so several
     * dumps can be run in a row.
     */
    private class ItemClickListener(val listView: ListView, val debugMenu: DebugMenu, val dialog: AlertDialog, val fragment: Fragment?) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = listView.adapter.getItem(position) as SimpleMenuAdapter.Item
            val id = item.id
            if (id == debugMenu.serverId) {
                debugMenu.showServerEditDialog(debugMenu.serverId, "yoserver URL")
                dialog.dismiss()
            }
            if (id == debugMenu.mapServerId) {
                debugMenu.showServerEditDialog(debugMenu.mapServerId, "Map server URL")
                dialog.dismiss()
            }
            if (id == debugMenu.rootDomainId) {
                RootDomainDialog.showServerDialog(debugMenu.window.activity)
                dialog.dismiss()
            }
            if (id == "timeSwipeTutorial") {
                // The hostHelper restart runs on the GL thread, and the dialog is dismissed only
                // once that posted block runs.
                debugMenu.window.glThreadController.post {
                    debugMenu.window.hostHelper.cancel()
                    debugMenu.window.hostHelper.start()
                    dialog.dismiss()
                }
            }
            when (id) {
                "temperatureLeapNotification" -> {
                    val hostHelper = AppContext.getInstance().temperatureChecker
                    hostHelper.runImmediateCheck()
                    dialog.dismiss()
                    return
                }
                "rainNotification" -> {
                    val hostHelper = AppContext.getInstance().weatherUpdater
                    hostHelper.runTestCheck()
                    dialog.dismiss()
                    return
                }
                "discardUnlimited" -> {
                    debugMenu.discardUnlimited()
                    dialog.dismiss()
                    return
                }
                "dumpMemory" -> {
                    // Forces a GC and then logs the settings report.
                    collectGarbage()
                    return
                }
                "gc" -> {
                    val runtime = Runtime.getRuntime()
                    runtime.gc()
                    return
                }
                "cleanLandscapeCache" -> {
                    debugMenu.cleanLandscapeCache2()
                    dialog.dismiss()
                    return
                }
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                    return
                }
                "dumpDeviceInfo" -> {
                    dumpDeviceInfo()
                    return
                }
                "dumpOptions" -> {
                    dumpOptions()
                }

                "test2" -> {
                    // The cast assumes the hosting fragment is a MainFragment.
                    val watchLayout = (fragment as MainFragment).testController
                    watchLayout.dismissGuide()
                    dialog.dismiss()
                    return
                }
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    // Dismisses first. The tutorial is shown only when the fragment really is a
                    // MainFragment, and the item does nothing otherwise.
                    if (fragment is MainFragment) {
                        (fragment as MainFragment).testController.showTutorial()
                    }
                }

                "oldLandscapeOrganizer" -> {
                    (fragment as TvFragment).openLandscapeOrganizer(null)
                }

                "checkShowcaseUpdates" -> {
                    val host = AppContext.getInstance()
                    // Enqueues the showcase version worker with a delay of 1000 before it runs.
                    CheckShowcaseVersionWorker.enqueueDelayed(1000, host.context)
                    dialog.dismiss()
                }
            }
        }

        private fun dumpOptions() {
            val debugMenu = debugMenu
            // The options are read and logged on the app thread held by AppHolder, not on the
            // click thread.
            AppHolder.get().thread.post {
                Logger.log(YoModel.options.toString())
            }
        }


        private fun dumpSpriteTree() {
            val debugMenu = debugMenu
            // The sprite tree belongs to the renderer, so it is read on the GL thread.
            // checkNotNull throws there if the stage has not been created.
            debugMenu.window.glThreadController.post {
                val stage = checkNotNull(debugMenu.window.glView.renderer.stage)
                Logger.log(DisplayUtil.describe(stage))
            }
        }

        private fun dumpDeviceInfo() {
            Logger.log(DeviceInfo.buildReport())
        }

        private fun collectGarbage() {
            System.gc()
            val report = AppSettings.describe()
            Logger.log(report)
        }
    }

    /**
     * Item order worked through: the base list starts with Test 2 and Dump Sprite Tree. With
     * server switching on, YoServer and Map server go to indexes 0 and 1. In a debug build Root
     * domain then goes to index 2, which is after Map server, or after Dump Sprite Tree when
     * switching is off. Discard unlimited is inserted last at index 0, so it heads the list when
     * present.
     */
    private fun createDebugDialog(): AlertDialog {
        val context = getActivity()
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.simple_list_layout, null)
        val items =
            arrayListOf(
                SimpleMenuAdapter.Item(
                    "Test 2",
                    "test2"
                ),
                SimpleMenuAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
                SimpleMenuAdapter.Item("Dump Device info", "dumpDeviceInfo"),
                SimpleMenuAdapter.Item("Dump Options", "dumpOptions"),
                SimpleMenuAdapter.Item("Call garbage collector", "gc"),
                SimpleMenuAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
                SimpleMenuAdapter.Item("Check showcase updates", "checkShowcaseUpdates"),
            )
        if (BuildFlags.isServerSwitchEnabled) {
            items.add(0, SimpleMenuAdapter.Item("YoServer", serverId))
            items.add(1, SimpleMenuAdapter.Item("Map server", mapServerId))
        }
        if (BuildFlags.isDebug) {
            items.add(2, SimpleMenuAdapter.Item("Root domain", rootDomainId))
        }
        // Discard unlimited is offered only in the free app, and only while the license is
        // unlimited or in trial.
        if (YoModel.isFree) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isUnlimited || licenseManager.isTrial) {
                items.add(0, SimpleMenuAdapter.Item("Discard unlimited", "discardUnlimited"))
            }
        }
        if (BuildFlags.isDebug) {
            items += SimpleMenuAdapter.Item("Temperature leap notification", "temperatureLeapNotification")
            items += SimpleMenuAdapter.Item("Rain notification", "rainNotification")
            items += SimpleMenuAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial")
            if (BuildFlags.isTv) {
                items += SimpleMenuAdapter.Item("Old landscape organizer", "oldLandscapeOrganizer")
            }
        }
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog: AlertDialog = builder.create()
        val fragment = window.fragment
        val listView = view.findViewById<ListView>(R.id.list)
        listView.adapter = SimpleMenuAdapter(
            context,
            R.layout.simple_list_item,
            R.id.simple_list_item,
            items.toTypedArray()
        )
        // The listener gets the same dialog instance that show later caches, so its dismiss calls
        // close the shown dialog.
        listView.onItemClickListener =
            ItemClickListener(listView, this, dialog, fragment)
        return dialog
    }

    fun show() {
        var dialog = dialog
        if (dialog == null) {
            dialog = createDebugDialog()
            this.dialog = dialog
        }
        dialog.show()
    }

    /**
     * Clears the unlimited-subscription and unlocked-for-people flags and ends any trial.
     * checkNotNull throws if the license manager has no billing model.
     */
    private fun discardUnlimited() {
        val licenseManager = YoModel.licenseManager
        val billingModel = checkNotNull(licenseManager.billingModel)
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isUnlockedForPeople) {
            billingModel.isUnlockedForPeople = false
        }
        if (licenseManager.isTrial) {
            licenseManager.discardTrial()
        }
    }

    /**
     * Opens a text prompt prefilled with the current override, or with the live value when no
     * override is set. Only serverId and mapServerId are accepted, and any other id throws.
     */
    private fun showServerEditDialog(id: String, title: String) {
        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle(title)
        val input = EditText(getActivity())
        input.setInputType(1)
        var name: String?
        if (id == serverId) {
            name = DebugOptions.yoServerName
            if (name == null) {
                name = YoServer.getServerName()
            }
        } else {
            if (id != mapServerId) {
                throw java.lang.IllegalStateException("Unexpected id=$id")
            }
            // With no map override, a name is derived from the radar base URL. Take a URL whose
            // host is tiles followed by a dot and YoModel.rootDomain. Dropping everything through
            // "://" leaves the host and path. Cutting at the dot before the root domain then
            // leaves just tiles.
            name = DebugOptions.mapServerName
            if (name == null) {
                val url = YoModel.remoteConfig.getRallelixRadarBaseUrl()
                // strip http
                var httpIndex = url.indexOf("://")
                if (httpIndex != -1) {
                    name = url.substring(httpIndex + 3)
                } else {
                    name = url
                }
                var index = name.indexOf("." + YoModel.rootDomain)
                if (index != -1) {
                    name = name.substring(0, index)
                }
            }
        }
        input.setText(name)
        builder.setView(input)
        // The typed text is saved only on OK. Cancel discards it.
        builder.setPositiveButton("OK") { _, _ ->
            saveServerName(id, input.text.toString())
        }
        builder.setNegativeButton(Strings.localize("Cancel")) { dialog, id -> dialog.cancel() }
        val dialog = builder.create()
        val dialogWindow = dialog.window ?: throw IllegalStateException("Required value was null.")
        // The soft-input mode is set on the dialog window before show so the keyboard is requested
        // when the dialog appears.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is attached before requestFocus so that the focus gain triggers it. Posting
        // to the view defers the keyboard call until the focus change has finished.
        input.setOnFocusChangeListener { view1, selected ->
            view1.post {
                showKeyboard(selected, view1)
            }
        }
        input.requestFocus()
    }

    private fun showKeyboard(visible: Boolean, view: View) {
        val inputManager: InputMethodManager =
            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible) {
            inputManager.showSoftInput(view, 1)
        } else {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    }

    private fun getActivity(): Activity {
        return window.activity
    }

    /**
     * An empty entry becomes null, which clears the override. For the yoserver, YoServer is then
     * reset to "android1". The map server name is only stored in DebugOptions, and nothing else is
     * updated here.
     */
    private fun saveServerName(id: String, name: String?) {
        var name = name
        if (name == "") {
            name = null
        }
        if (id == serverId) {
            DebugOptions.yoServerName = name
            if (name == null) {
                name = "android1"
            }
            YoServer.setServerName(name)
        } else if (id == mapServerId) {
            DebugOptions.mapServerName = name
        }
    }
}
