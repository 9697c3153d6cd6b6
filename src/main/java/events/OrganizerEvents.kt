package events

import access.PermissionType
import permission.PermissionGrant
import results.ResultCodes
import screen.ScreenArgs

/*
 * The events the landscape organizer's view model sends its screen: activities to start, results
 * that came back, dialogs, progress, permission requests and toasts.
 */

/** Start the activity of [requestCode] (camera, photo picker, editor, card...) for [uri] and [args]. */
class ActionEvent @JvmOverloads constructor(
    @JvmField val requestCode: Int,
    @JvmField val uri: String? = null,
    @JvmField val args: ScreenArgs? = null
)

/** An activity's result as the view model reads it. */
class ActivityResult(@JvmField val requestCode: Int, @JvmField val resultCode: ResultCodes) {
    @JvmField
    var data: String? = null

    var args: ScreenArgs? = null

    val isOk: Boolean
        get() = resultCode == ResultCodes.OK
}

/** A dialog to show ([isVisible]) or hide: a message to confirm, or a menu of [items]. */
open class DialogEvent @JvmOverloads constructor(
    @JvmField val isVisible: Boolean,
    @JvmField var message: String? = null,
    @JvmField val items: Array<DialogMenuItem>? = null
) {
    /** The dialog's buttons, where it offers a choice of actions. */
    @JvmField
    var actions: Array<viewmodel.DialogButton>? = null
}

class DialogMenuItem(@JvmField val id: Int, @JvmField val title: String)

/** The progress overlay: shown while [visible], with [text] (a default "please wait" when empty). */
class LoadingState @JvmOverloads constructor(
    @JvmField val visible: Boolean,
    @JvmField val text: CharSequence? = null,
    @JvmField val cancelable: Boolean = false
) {
    /** The view that shows this state, where a screen has several (a settings switch). */
    @JvmField
    var id: Int = 0

    /** Whether the view takes input. */
    @JvmField
    var enabled: Boolean = true

    companion object {
        @JvmStatic
        fun of(visible: Boolean): LoadingState = LoadingState(visible)
    }
}

/** A permission the view model needs; [callback] gets the grant when the user allows it. */
class PermissionRequest(
    @JvmField val requestCode: Int,
    @JvmField val permissions: Array<PermissionType>,
    @JvmField val message: String,
    @JvmField val callback: PermissionGrant
)

class ToastMessage(@JvmField val text: String, @JvmField val isLong: Boolean)

/** The state of a list's footer: idle, loading, or failed. */
enum class ViewState {
    DEFAULT,
    PROGRESS,
    ERROR,
}

/** Loading of more rows: under way, failed, or neither. */
class LoadState(private val loading: Boolean, private val error: Boolean) {
    fun isLoading(): Boolean = loading

    fun isError(): Boolean = error

    companion object {
        @JvmField
        val IDLE = LoadState(false, false)

        @JvmField
        val LOADING = LoadState(true, false)

        @JvmField
        val ERROR = LoadState(false, true)
    }
}
