package app.eraser

import action.SkyAction
import viewmodel.EraserViewModel

/** Moves the photo editor on from one of its screens ([fragment]). */
class Navigator(private val fragment: BaseSkyEraserFragment, private val viewModel: EraserViewModel) {
    /** The screen has what it shows: the progress shown while it loaded goes. */
    fun complete() {
        viewModel.events.dispatch(false)
    }

    /** The screen gives up: the edit ends without saving. */
    fun cancel() {
        viewModel.exitSilently()
    }

    fun exit() {
        cancel()
    }

    /** The screen's step [action] is done: its changes are kept and the next step shows. */
    fun navigate(action: SkyAction) {
        fragment.onPreviewExit()
        viewModel.startAction(action)
    }
}
