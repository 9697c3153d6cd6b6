package suggestions

/** The rows a [SearchAdapter] shows. */
interface SearchItems {
    fun getItems(): List<*>
}
