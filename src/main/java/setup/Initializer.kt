package setup

/**
 * Set-up helpers for the model's servers.
 */
object Initializer {
    /**
     * A copy of the server parameters in their order; a key put with a null value stays a key
     * without a value. Later changes to the given map do not reach the copy.
     */
    @JvmStatic
    fun convertParams(params: Map<String, String?>): Map<String, String?> = LinkedHashMap(params)
}
