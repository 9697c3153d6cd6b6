package landscape

/** The add and restore buttons of a category's actions view. */
interface CategoryActionsCallback {
    fun onAdd()

    fun onRestore()
}
