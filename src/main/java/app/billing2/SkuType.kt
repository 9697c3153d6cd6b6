/*
 * Holds the string ids "subs" and "inapp" for the two product types.
 */
package app.billing2

internal abstract class SkuType {
    companion object {
        const val SUBS: String = "subs"
        const val INAPP: String = "inapp"
    }
}
