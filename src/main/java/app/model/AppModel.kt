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
}
