package model

/**
 * Receives the row picked in a choice list; -1 stands for the default choice.
 */
fun interface RecentCategoryRepository {
    fun select(value: Int)
}
