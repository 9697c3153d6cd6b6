package organizer

import events.ActionEvent
import items.LandscapeItem
import rs.lib.mp.event.Signal
import screen.ScreenArgs
import skyeraser.SkyEraserResult

/**
 * The card's landscape actions. Those that need another screen (the sky editor, sharing) go out
 * through [actionSignal] as the activity to start; a landscape that the editor saved comes back
 * through [textSignal] as its id.
 */
class LandscapeActions {
    val actionSignal = Signal<ActionEvent>()
    val textSignal = Signal<String>()

    fun openLandscape(item: LandscapeItem) {
        textSignal.dispatch(item.landscapeId)
    }

    fun share(item: LandscapeItem) {
        actionSignal.dispatch(ActionEvent(REQUEST_SHARE, item.landscapeId, args(item, "share")))
    }

    fun showSkyEraser(item: LandscapeItem) {
        actionSignal.dispatch(ActionEvent(REQUEST_SKY_ERASER, item.landscapeId, args(item, "edit")))
    }

    fun cutSkyYourself(item: LandscapeItem) {
        actionSignal.dispatch(ActionEvent(REQUEST_SKY_ERASER, item.landscapeId, args(item, "cut")))
    }

    fun eraseSky(item: LandscapeItem) {
        actionSignal.dispatch(ActionEvent(REQUEST_SKY_ERASER, item.landscapeId, args(item, "auto")))
    }

    fun applySkyEraserResult(result: SkyEraserResult) {
        val landscapeId = result.landscapeId ?: return
        textSignal.dispatch(landscapeId)
    }

    fun dispose() {
        actionSignal.clear2()
        textSignal.clear2()
    }

    private fun args(item: LandscapeItem, mode: String): ScreenArgs {
        val args = ScreenArgs()
        args.putString("landscapeId", item.landscapeId)
        args.putString("mode", mode)
        return args
    }

    companion object {
        /** The request code of the sky editor; the card hands its result to onSkyEraserResult. */
        const val REQUEST_SKY_ERASER = 4
        const val REQUEST_SHARE = 11
    }
}
