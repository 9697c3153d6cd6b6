package yo.tv

/**
 * The fragment that holds the TV screen beside its side panel. The TV screen asks it to hide the
 * panel when the user moves on into the landscape, or when the location changes.
 */
interface ParentPanel {
    fun hide()
}
