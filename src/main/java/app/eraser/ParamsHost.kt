package app.eraser

/** The photo editor's activity as its fragments see it: flags kept for the whole edit. */
interface ParamsHost {
    fun setBoolean(key: String, value: Boolean)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean
}
