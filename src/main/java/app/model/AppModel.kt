package app.model

import model.RecentCategoryRepository
import rs.lib.mp.RsError

/**
 * Every callback defaults to a no-op, so invoking one before it is assigned does nothing.
 */
class AppModel {
    var onStart: () -> Unit = {}
    var onStop: () -> Unit = {}
    var onPause: () -> Unit = {}
    var onResume: () -> Unit = {}
    var onDestroy: () -> Unit = {}

    var onCreate: () -> Unit = {}
    var onShow: () -> Unit = {}
    var onHide: () -> Unit = {}
    var onWindowClosed: () -> Unit = {}
    var onReady: () -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onSelect: () -> Unit = {}
    var onItemSelected: (Int, RecentCategoryRepository) -> Unit = { _, _ -> }
    var onValidate: (String, String) -> Unit = { _, _ -> TODO() }

    // Error handling
    var onError: (RsError) -> Unit = {}

    /**
     * Reports unavailable until a caller assigns a check.
     */
    var isAvailable: () -> Boolean = { false }
    var fallbackAction: () -> Unit = { TODO() }
    var onUrlOpen: (String) -> Unit = { TODO() }

    // Actions of the main screen's controls; the host sets what each opens.
    var reportWeatherAction: () -> Unit = {}
    var menuAction: () -> Unit = {}

    /**
     * Asked on the back key; answers whether the screen took it (closed something of its own).
     */
    var backHandler: () -> Boolean = { false }

    // The main window's actions, set by the window that hosts the screen (yo.app.MainActivity2).
    var onOpenLandscapes: () -> Unit = {}
    var onOpenStore: () -> Unit = {}
    var onOpenSettings: () -> Unit = {}
    var onOpenRadar: () -> Unit = {}
    var onOpenLocations: () -> Unit = {}
    var onOpenWeather: () -> Unit = {}
    var onShowError: (RsError) -> Unit = {}
    /** Returns whether the shortcut was handled. */
    var onOpenLandscapesShortcut: () -> Boolean = { false }
    var onEggHuntComplete: () -> Unit = {}
    var onShowHint: (String) -> Unit = {}
    var onEggHuntReplay: () -> Unit = {}
    var onFootballWon: () -> Unit = {}
    var onDebugPrecipitation: () -> Unit = {}
    var onParallaxQuality: (Int, RecentCategoryRepository) -> Unit = { _, _ -> }
    var onLockPortrait: () -> Unit = {}
    var onUnlockOrientation: () -> Unit = {}
    var onShowMessage: (String, String) -> Unit = { _, _ -> }
}
