package organizer

import carddata.BindingDialogItem
import carddata.BindingDialogState
import carddata.BindingState
import i18n.Strings
import rs.lib.mp.event.Signal
import screen.ScreenArgs

/**
 * Where a landscape picked on the card shows: at this location only (binding type 0) or at every
 * location (1). The card's "Where to show the landscape?" row and dialog follow [onStateChange] and
 * [onDialogChange]; a choice confirmed with OK is [enabled] and goes back with the card's result.
 */
class BindingProps {
    var isGeoLocation = false
    var locationName: String? = null
    var bindingType = 0
    var enabled = false
    private var selectedIndex = -1

    val onStateChange = Signal<BindingState>()
    val onDialogChange = Signal<BindingDialogState>()

    private val labels: List<String>
        get() = listOf(Strings.format("Only at {0}", locationName ?: ""), Strings.get("At all locations"))

    fun load() {
        onStateChange.dispatch(BindingState(isGeoLocation, labels.getOrNull(bindingType)))
    }

    fun onPropertyClick() {
        selectedIndex = bindingType
        openDialog()
    }

    fun onItemSelected(index: Int) {
        selectedIndex = index
        openDialog()
    }

    fun onDialogOk() {
        if (selectedIndex >= 0) {
            bindingType = selectedIndex
            enabled = true
        }
        load()
    }

    fun onDialogDismiss() {
        onDialogChange.dispatch(BindingDialogState(false))
    }

    private fun openDialog() {
        onDialogChange.dispatch(BindingDialogState(true, labels.map { BindingDialogItem(it) }, bindingType, selectedIndex))
    }

    fun toScreenArgs(): ScreenArgs {
        val args = ScreenArgs()
        args.putInt("bindingType", bindingType)
        return args
    }

    fun reset() {
        enabled = false
        selectedIndex = -1
    }
}
