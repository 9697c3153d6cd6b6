/*
 * Builds and shows a dialog of surprise actions for the current landscape and runs the one the
 * user taps. updateMenu fills the items list from the landscape manifest, then adds fixed entries
 * and, under license and build conditions, promotional ones. A tap maps the row to its item kind,
 * logs an analytics event and hands the kind to runItemAction. That method either opens a link or
 * queues game work as an idle callback on the screen's thread controller.
 */
package app.debug

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.badges.FootballGame
import core.AnalyticsCategory
import core.Logger
import i18n.Strings
import app.bridge.Analytics
import app.bridge.BuildFlags
import rs.lib.mp.thread.ThreadController
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import java.util.Locale

class SurpriseMenu(private val host: SurpriseHost) {

    /**
     * Created on the first updateMenu and reused afterwards, which is why the later show uses !!.
     */
    private var dialog: AlertDialog? = null
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter
    private val items = ArrayList<ListItem>()
    /**
     * Maps kinds from 100 upward to manifest item ids, so a tapped kind can start a game by that
     * id.
     */
    private var itemIds: MutableMap<Int, String> = LinkedHashMap()

    val view: HostScreen
        get() = host.playerHost.screen

    val threadPool: ThreadController
        get() = view.threadController

    private fun playAmelie() {
        // The work runs as an idle callback of the GL thread, skipped while its queue is still
        // processing.
        threadPool.addIdleCallback {
            if (threadPool.isProcessing) return@addIdleCallback
            view.landscapeScreen.landscapeView.gameController.startGame("amelie")
        }
    }

    private fun playFiesta() {
        threadPool.addIdleCallback {
            if (threadPool.isProcessing) return@addIdleCallback
            view.landscapeScreen.landscapeView.gameController.startGame("fiesta")
        }
    }

    /**
     * Opens an external link and shows a localised error toast if no activity can handle it. It
     * logs an analytics event whether or not the launch worked.
     */
    private fun startFillWordsGameAction() {
        val activity = view.activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882"))
        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, Strings.localize("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        val eventProperty = HashMap<String, String>()
        eventProperty["name"] = "fillwords_menu_item_tap"
        Analytics.trackEvent(AnalyticsCategory.CATEGORY_ACTION, eventProperty)
    }

    /**
     * Installs a game activity on the main window controller only if none is set, so repeated taps
     * keep the existing one.
     */
    private fun makeSureGameController() {
        threadPool.addIdleCallback {
            if (threadPool.isProcessing) return@addIdleCallback
            val gameController = view.gameController as MainFragmentWindow
            if (gameController.getActivity() == null) {
                gameController.setActivity(FootballGame(gameController.window))
            }
        }
    }

    /**
     * Fixed kinds run through the when, and kinds of 100 and up match itemIds instead. Both steps
     * run for every kind, but fixed kinds are below 100, so the lookup finds nothing for them.
     */
    private fun runItemAction(kind: Int) {
        when (kind) {
            1 -> makeSureGameController()
            2 -> playFiesta()
            3 -> playAmelie()
            11 -> startStorePageAction()
            12 -> startFillWordsGameAction()
        }
        // Items taken from the landscape manifest start a game by their id
        val id = itemIds[kind]
        if (id != null) {
            threadPool.addIdleCallback {
                if (threadPool.isProcessing) return@addIdleCallback
                view.landscapeScreen.landscapeView.gameController.startGame(id)
            }
        }
    }

    private fun startStorePageAction() {
        val activity = view.activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"))
        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, Strings.localize("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun updateMenu() {
        items.clear()
        val model = YoModel
        // Throws IllegalStateException if no location is selected. The landscape info lookup below
        // fails the same way when it returns null.
        val locationId = checkNotNull(model.locationManager.selectedId)
        val landscapeId = model.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        if (landscapeInfo.hasManifest) {
            val menuUi = landscapeInfo.manifest.surpriseMenuUi
            // Cleared only when the landscape has a manifest. Each child gets the next kind from
            // 100, so three children become kinds 100, 101 and 102, with each emoji shown as the
            // item title.
            itemIds.clear()
            if (menuUi != null) {
                val children = menuUi.children
                if (children != null) {
                    var itemId = 100
                    for (item: LandscapeSurpriseMenuItem in children) {
                        itemIds[itemId] = item.id
                        val menuItem = ListItem(itemId, -1, Strings.localize(item.label))
                        menuItem.title = item.emoji
                        items.add(menuItem)
                        itemId++
                    }
                }
            }
        }
        val makeSnowBall = ListItem(1, -1, Strings.localize("Football"))
        makeSnowBall.title = "⚽"
        items.add(makeSnowBall)
        val addBalloon = ListItem(2, -1, Strings.localize("Fiesta"))
        addBalloon.title = "\uD83C\uDF88"
        items.add(addBalloon)
        if (host.isAmelieEnabled) {
            val playAmelie = ListItem(3, -1, Strings.localize("Amelie"))
            playAmelie.title = "☁"
            items.add(playAmelie)
        }
        val licenseManager = YoModel.licenseManager
        // Promotional entries appear only for free, non-trial users outside one store, and only
        // when build flags disable neither ads nor cross-promotion.
        if (licenseManager.isFree && !licenseManager.isTrial && (YoModel.store != Store.HUAWEI) && !BuildFlags.disableAds && !BuildFlags.disableCrossPromo) {
            val lang = Strings.getLanguage(checkNotNull(Strings.getLocale()))
            val locale = Locale.getDefault()
            // The promo title is picked by the app language, lowercased in the default locale, and
            // suffixed with the localised word for Ad.
            var title = when (lang.lowercase(locale)) {
                "ru" -> "Сноу Глобус"
                else -> "Snow Globus"
            }
            title += " - " + Strings.localize("Ad")
            val openGooglePlay = ListItem(11, -1, title)
            openGooglePlay.title = "🎄"
            items.add(openGooglePlay)
            if (YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")) {
                val fillWords = ListItem(12, -1, "Игра в слова - " + Strings.localize("Ad"))
                fillWords.position = R.drawable.fillwords_72x72
                fillWords.selected = true
                items.add(fillWords)
            }
        }
        // The dialog and adapter are made only on the first call. Later calls refill items and
        // notify the existing adapter instead of rebuilding.
        if (dialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(host.mainActivity, items)
            // The tap position indexes items as the list stands at tap time, and that item's kind,
            // not the position, picks the action.
            dialog = SurpriseDialogFactory.showSurpriseDialog(host.mainActivity, surpriseMenuAdapter) { index ->
                val kind = items[index].kind
                val eventProperty = HashMap<String, String>()
                eventProperty["name"] = "menu_surprise"
                Analytics.trackEvent(AnalyticsCategory.CATEGORY_ACTION, eventProperty)
                runItemAction(kind)
            }
        } else {
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        dialog!!.show()
    }

    companion object
}
