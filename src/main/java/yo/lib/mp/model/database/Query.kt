package yo.lib.mp.model.database

/**
 * A prepared read; each execute runs it again.
 */
class Query<T>(private val run: () -> List<T>) {
    fun executeAsList(): List<T> = run()

    fun executeAsOneOrNull(): T? {
        val rows = run()
        check(rows.size <= 1) { "ResultSet returned more than 1 row" }
        return rows.firstOrNull()
    }
}
