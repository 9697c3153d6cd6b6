/*
 * Condition that holds when the current item, taken as a CategoryItem, has an id equal to the
 * given string.
 */
package app.feature

import items.CategoryItem
import util.ListenerUtils

class MatchLandscapeIdCondition(private val  landscapeId: String) : ListenerUtils.Condition() {
    override fun matches(): Boolean {
        return (checkNotNull(item) as CategoryItem).id == landscapeId
    }
}
